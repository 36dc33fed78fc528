/*
 * Assembles an email send Intent with one recipient, a device-specific subject, a text body and,
 * when available, a device log attachment. The constructor sets the action, the recipient and a
 * mailto selector. build adds the subject, the body and the attachment, and getIntent wraps the
 * result in a chooser. build is expected before getIntent, since otherwise the chooser carries
 * only the recipient.
 */
package ru.lorravel.app.mvvm.viewmodels.support_request;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import ru.lorravel.app.utils.FileSystemUtils;
import ru.lorravel.app.utils.interfaces.Logger;

public interface IntentBuilderProcess extends Logger {
    void build();

    Intent getIntent();

    class EmailIntentBuilder implements IntentBuilderProcess {
        private final Intent intent;
        private final EmailTitleFormatterProcess titleFormatter;
        private final String body;

        EmailIntentBuilder(String address, String body) {
            titleFormatter = new EmailTitleFormatterProcess.EmailTitleDataFormatter();
            this.body = body;

            intent = new Intent();
            // The mailto SENDTO selector limits resolution to email apps, while the SEND action
            // still allows an attachment stream.
            intent.setAction(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{address})
                    .setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }

        /**
         * The read URI permission flag lets the receiving app open the attached URI.
         */
        private void putArchive(Parcelable archive) {
            intent.putExtra(Intent.EXTRA_STREAM, archive)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        @Override
        public void build() {
            intent.putExtra(Intent.EXTRA_SUBJECT, titleFormatter.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, body);

            // A null log URI only logs an error, and the email goes out without an attachment.
            Uri deviceLogs = FileSystemUtils.getInstance().getDeviceLogs();
            if (deviceLogs != null) {
                i("Adding device logs as attachment: " + deviceLogs.getPath());
                putArchive(deviceLogs);
            } else {
                e("Cannot attach archive with device logs");
            }
        }

        @Override
        public Intent getIntent() {
            // A null title gives the chooser no title, and each call builds a new chooser around
            // the same shared intent.
            return Intent.createChooser(intent, null);
        }
    }
}
