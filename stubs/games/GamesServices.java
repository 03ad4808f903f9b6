// Stand-in for the Play Games achievements and leaderboards services: there is no games server
// here, so unlocks and scores go nowhere, and the screens are plain view intents.
package games;

import android.content.Intent;
import android.net.Uri;

import api.ApiClient;

public final class GamesServices {
    public static final Achievements achievements = new Achievements();
    public static final Leaderboards leaderboards = new Leaderboards();

    private GamesServices() {
    }

    public static final class Achievements {
        public Intent getIntent(ApiClient client) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("games://achievements"));
        }

        public void unlock(ApiClient client, String achievementId) {
        }
    }

    public static final class Leaderboards {
        public Intent getIntent(ApiClient client) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("games://leaderboards"));
        }

        public void submitScore(ApiClient client, String leaderboardId, long score) {
        }
    }
}
