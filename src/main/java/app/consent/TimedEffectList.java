/*
 * Keeps a list of timed entries keyed by an int id, each with a duration in seconds measured from
 * when the entry was created. add multiplies the duration by the current scale, and
 * consumeIfExpired checks the clock and removes a finished entry. serialize and restoreFromString
 * save and rebuild the list as remaining seconds, and entries restored this way restart their
 * clock at restore time.
 */
package app.consent;

import android.text.TextUtils;

import java.util.ArrayList;

public class TimedEffectList
{
    private class Entry
    {
        int entryId;
        float duration;
        long startTime;
        boolean expired;
        Entry(int entryId, float duration) {
            this.entryId = entryId;
            this.duration = duration;
            this.startTime = System.currentTimeMillis();
            this.expired = false;
        }
    }

    private float scale;
    private ArrayList<Entry> entries;

    public TimedEffectList()
    {
        scale = 1.0f;
        entries = new ArrayList<Entry>();
    }

    private int indexOfId(int entryId)
    {
        if (entries.size() == 0) return -1;
        for (int i = 0; i < entries.size(); i++)
        {
            if (entries.get(i).entryId == entryId) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void clear()
    {
        entries.clear();
    }

    /**
     * Does not read the clock: an entry whose time has run out stays active until consumeIfExpired
     * removes it.
     */
    public synchronized boolean isActive(int entryId)
    {
        int idx = indexOfId(entryId);
        if (idx == -1) return false;
        return !entries.get(idx).expired;
    }

    public synchronized boolean consumeIfExpired(int entryId)
    {
        int idx = indexOfId(entryId);
        if (idx == -1) return false;
        Entry e = entries.get(idx);
        if (e.expired) {
            removeAllById(entryId);
            return true;
        }
        long ms = System.currentTimeMillis() - e.startTime;
        // Elapsed milliseconds are converted to seconds before comparing with duration; for
        // example, 2500 ms is 2.5 s, which ends an entry with a duration of 2.5.
        if (ms / 1000f >= e.duration) {
            e.expired = true;
            removeAllById(entryId);
            return true;
        }
        return false;
    }

    public synchronized void restoreFromString(String s)
    {
        if (TextUtils.isEmpty(s)) {
            return;
        }

        clear();

        String[] entryStrings = s.split("\\|");
        for (int i = 0; i < entryStrings.length; i++)
        {
            String entryString = entryStrings[i];
            if (TextUtils.isEmpty(entryString)) continue;
            String[] parts = entryString.split(":");
            if (parts.length != 2) continue;
            // Restored entries restart now with the remaining time, already scaled.
            // Non-numeric text throws after clear().
            entries.add(new Entry(Integer.parseInt(parts[0]), Float.parseFloat(parts[1])));
        }
    }

    /**
     * Removes at most 10 matching entries, with one linear search per removal.
     */
    public synchronized void removeAllById(int entryId)
    {
        for (int i = 0; i < 10; i++) {
            int idx = indexOfId(entryId);
            if (idx == -1) {
                break;
            }
            entries.remove(idx);
        }
    }

    public synchronized String serialize()
    {
        long now = System.currentTimeMillis();

        StringBuilder res = new StringBuilder();
        for (int i = 0; i < entries.size(); i++)
        {
            Entry e = entries.get(i);
            if (e.expired) {
                continue;
            }

            long ms = now - e.startTime;
            // Skips entries when the clock moved backwards.
            if (ms < 0) {
                continue;
            }

            // Reduces to duration minus elapsed seconds: a 30 s entry with 12000 ms elapsed gives
            // 18.0, written as "7:18.0|" for id 7. The value can be negative for an entry past its
            // time that was never consumed.
            float remaining = e.duration * (1f - (ms / 1000f) / e.duration);

            res.append(e.entryId);
            res.append(":");
            res.append(remaining);
            res.append("|");
        }
        return res.toString();
    }

    /**
     * An id already present is ignored, so the entry keeps its original start time and duration.
     */
    public synchronized void add(int entryId, float duration)
    {
        if (indexOfId(entryId) == -1)
        {
            entries.add(new Entry(entryId, duration * scale));
        }
    }

    /**
     * Affects only later add calls, not existing or restored entries.
     */
    public void setScale(float scale)
    {
        this.scale = scale;
    }
}
