/*
 * Holds the query for one ranking page and steps it through dates and pages. The query is a
 * category, a period, a country, a date value whose encoding depends on the period, and a row
 * offset. add moves the date according to the period. The paging methods shift firstRow using the
 * step and total of a GameStatus, and toDisplayString renders the date for the current period.
 */
package app.game;

import android.text.format.Time;

import app.consent.AppUtils;

public class DateCounter {
    public String country;
    public int firstRow;
    public int category;
    public int value;
    public int period;

    public DateCounter() {
        super();
        // Defaults differ from reset(): here category is 1 and value is 0, while reset uses
        // category 2 and the current date.
        this.category = 1;
        this.period = 4;
        this.country = "";
        this.value = 0;
        this.firstRow = 0;
    }

    /**
     * Shifts value by amount units of the current period; a period outside 1 to 4 leaves it
     * unchanged.
     */
    public void add(int amount) {
        switch(this.period) {
            case 1: {
                this.value += amount;
                break;
            }
            case 2: {
                // value is yyyymm here; wrap the month into the neighbouring year
                int year = this.value / 100;
                int month = this.value % 100 + amount;
                // With 202401 and amount -1 the month becomes 0 and wraps to 202312; with 202412
                // and +1 it becomes 13 and wraps to 202501.
                if(month < 1) {
                    month = 12;
                    --year;
                }

                if(month > 12) {
                    ++year;
                    month = 1;
                }

                this.value = year * 100 + month;
                return;
            }
            // Same yyyymm wrapping as period 2.
            case 3: {
                int year = this.value / 100;
                int month = this.value % 100 + amount;
                if(month < 1) {
                    month = 12;
                    --year;
                }

                if(month > 12) {
                    ++year;
                    month = 1;
                }

                this.value = year * 100 + month;
                return;
            }
            case 4: {
                // A result of 0 from addToDate leaves value as it was.
                int shifted = AppUtils.addToDate(this.value, amount, 0, 0);
                if(shifted == 0) {
                    return;
                }

                this.value = shifted;
                break;
            }
        }
    }

    public void nextPage(GameStatus status) {
        // No bounds check here; hasNextPage tells whether the next offset is still below total.
        this.firstRow += status.step;
    }

    public void moveToMyPosition(GameStatus status) {
        if(status.step > 0) {
            if(status.myPosition <= 0) {
                return;
            }

            // Rounds the own position down to the start of its page: myPosition 37 with step 10
            // gives firstRow 30. The method does nothing when step is not positive, which also
            // avoids dividing by zero.
            this.firstRow = status.myPosition / status.step * status.step;
        }
    }

    public void copyFrom(DateCounter other) {
        this.category = other.category;
        this.period = other.period;
        this.country = other.country;
        this.value = other.value;
        this.firstRow = other.firstRow;
    }

    public boolean hasPreviousPage() {
        return this.firstRow > 0;
    }

    public boolean hasNextPage(GameStatus status) {
        // Example: firstRow 20, step 10 and total 30 give 30 < 30, so there is no next page.
        return this.firstRow + status.step < status.total;
    }

    public void reset() {
        this.category = 2;
        this.period = 4;
        this.country = "";
        this.value = AppUtils.currentDate();
        this.firstRow = 0;
    }

    public void previousPage(GameStatus status) {
        this.firstRow -= status.step;
    }

    public String toDisplayString() {
        String text = null;
        switch(this.period) {
            case 1: {
                text = "" + this.value;
                break;
            }
            case 2: {
                // Appends day 01 to the yyyymm value, e.g. 202405 becomes 20240501, so the same
                // date conversion as period 4 applies.
                Time time = AppUtils.toTime(this.value * 100 + 1);
                if(time != null) {
                    text = time.format("%b %Y");
                }

                break;
            }
            case 3: {
                // Splits the value into value/100 and value%100, e.g. 202405 shows as "2024 . 5".
                text = "" + this.value / 100 + " . " + this.value % 100;
                break;
            }
            case 4: {
                Time time = AppUtils.toTime(this.value);
                if(time != null) {
                    text = time.format("%d %b %Y");
                }

                break;
            }
        }

        // An unknown period, or a value that toTime returns null for, falls back to
        // "period:value".
        if(text == null) {
            return this.period + ":" + this.value;
        }

        return text;
    }
}
