/*
 * View model that adds nothing; initialization is the parent's unchanged.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.Intent;

public class PlainViewModel extends AbstractPayControlViewModel {

    @Override
    public boolean initialize(Intent mIntent) {
        return super.initialize(mIntent);
    }
}
