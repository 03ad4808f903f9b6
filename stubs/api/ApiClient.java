// Stand-in for the Play Games API client that BaseGameActivity hands to GamesServices; it only
// identifies the session.
package api;

public class ApiClient {
}
