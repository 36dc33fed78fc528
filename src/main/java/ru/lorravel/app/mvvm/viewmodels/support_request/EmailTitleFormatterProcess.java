/*
 * Builds an email subject from device build data, formatted through a string resource from
 * ResourcesAccessor.
 */
package ru.lorravel.app.mvvm.viewmodels.support_request;

import android.os.Build;

import ru.lorravel.app.R;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

public interface EmailTitleFormatterProcess extends ResourcesAccessor {

    String getTitle();

    class EmailTitleDataFormatter implements EmailTitleFormatterProcess {
        @Override
        public String getTitle() {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            String model = Build.MODEL;
            int sdk = Build.VERSION.SDK_INT;

            String subject;
            // The comparison is case-sensitive, so manufacturer X with brand Y gives "X Y", while
            // equal values appear once.
            if (!manufacturer.equals(brand)) {
                subject = manufacturer + " " + brand;
            } else {
                subject = manufacturer;
            }

            // The resource receives the app name, the maker text, the model and the SDK level as
            // format arguments, in that order.
            return getString(R.string.help_label_appeal_to_support,
                    getString(R.string.app_name), subject, model, sdk);
        }
    }
}
