/*
 * Classifies a user's key validity by comparing the user's date with the SDK's server time, and
 * turns the remaining day count into a localized warning. The constructor fixes the status and day
 * count once. expirationWarning reads that count, and the resource accessors delegate to the
 * shared helpers.
 */
package ru.lorravel.app.mvvm.models;

import android.content.Context;
import android.content.res.Resources;

import resources.ResourcesAccessorKt;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.lorravel.app.R;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PayControlSdk;

public class UserStatus implements ResourcesAccessor {

    public static enum Status {EXPIRED, EXPIRING, BLOCKED, DELETED, OK}

    private final Status status;
    private long daysLeft = 0;

    /**
     * Checks run in order. A null user or missing date gives EXPIRED even when defaultStatus is
     * set. A non-null defaultStatus is then taken as is, leaving daysLeft at 0. Otherwise the
     * user's date is compared with the SDK server time rather than the device clock.
     */
    public UserStatus(PCUser user, Status defaultStatus) {

        if (user == null || user.getCreatedDate() == null) {
            status = Status.EXPIRED;
            daysLeft = 0;
            return;
        }

        if (defaultStatus != null) {
            status = defaultStatus;
            return;
        }

        long serverTime = PayControlSdk.getServerTime();

        Calendar userExpirationCal = new GregorianCalendar();
        userExpirationCal.setTime(user.getCreatedDate());
        Calendar currentCal = new GregorianCalendar();
        currentCal.setTimeInMillis(serverTime);
        long toExpire = userExpirationCal.getTime().getTime() - currentCal.getTime().getTime();

        if (toExpire < 0) {
            status = Status.EXPIRED;
            daysLeft = 0;
            return;
        }

        // More than 31 days away counts as OK, with whole days rounded down: 40.5 days of
        // milliseconds gives 40.
        if (toExpire > 31 * 24 * 60 * 60 * 1000L) {
            status = Status.OK;
            daysLeft = toExpire / (24 * 60 * 60 * 1000L);
            return;
        }

        // Close to expiration: count calendar days, taking a year change into account
        status = Status.EXPIRING;
        int currentDay = currentCal.get(Calendar.DAY_OF_YEAR);
        int distantDay = userExpirationCal.get(Calendar.DAY_OF_YEAR);
        if (userExpirationCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)) {
            daysLeft = distantDay - currentDay;
        } else {
            // Days left in the current year plus the target day of next year. From Dec 30 (day 364
            // of 365) to Jan 2 (day 2) gives 365 - 364 + 2 = 3. Month 11 is December, since
            // Calendar months start at 0.
            daysLeft = new GregorianCalendar(currentCal.get(Calendar.YEAR), 11, 31).get(Calendar.DAY_OF_YEAR) - currentDay + distantDay;
        }
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "UserStatus{" +
                "daysLeft=" + daysLeft +
                ", status=" + status +
                '}';
    }

    /**
     * Equality compares status only, so two EXPIRING instances with different day counts are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserStatus that = (UserStatus) o;
        return status == that.status;
    }

    /**
     * Counts 0 and 1 map to fixed strings. Other counts pass daysLeft - 1 to the plural resource,
     * so 5 days left gives quantity 4. The long is narrowed to int first.
     */
    public String expirationWarning() {

        switch ((int) daysLeft) {
            case 0:
                return getString(R.string.common_label_key_expires_today);
            case 1:
                return getString(R.string.common_label_key_expires_tomorrow);
            default:
                return getQuantityString(R.plurals.common_label_key_expires_soon, (int)daysLeft - 1);
        }
    }

    /**
     * Each accessor forwards to the matching ResourcesAccessorKt function, passing this as the
     * receiver.
     */
    @Override
    public Context getContext() {
        return ResourcesAccessorKt.getContext(this);
    }

    @Override
    public float getDimension(int id) {
        return ResourcesAccessorKt.getDimension(this, id);
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        return ResourcesAccessorKt.getQuantityString(this, id, quantity);
    }

    @Override
    public Resources getResources() {
        return ResourcesAccessorKt.getResources(this);
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        return ResourcesAccessorKt.getString(this, id, formatArgs);
    }

    @Override
    public boolean isOnline() {
        return ResourcesAccessorKt.isOnline(this);
    }
}
