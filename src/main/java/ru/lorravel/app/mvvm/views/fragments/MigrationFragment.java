/*
 * Presents the key migration prompt with a looping fingerprint animation, a button that starts
 * migration through MigrationViewModel, and a button that acts as Back. The animation is taken
 * from raw resources, with the night variant used when night mode is on. Playback follows the
 * fragment lifecycle: it is started in onResume and paused in onPause.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.FragmentMigrationBinding;
import ru.lorravel.app.mvvm.viewmodels.MigrationViewModel;
import ru.lorravel.app.utils.ViewEditor;

public class MigrationFragment extends AbstractPayControlFragment<FragmentMigrationBinding, MigrationViewModel> {
    @Override
    public View[] getCustomizableViews() {
        return new View[]{mBinding.buttonDoMigration};
    }

    @Override
    protected void initializeViews() {
        mBinding.labelMigrationEncouragement.setText(getString(R.string.migration_message_alert));

        // The android.resource URI is built from the host package name and the numeric id of the
        // chosen raw resource.
        mBinding.videoView.setVideoURI(Uri.parse("android.resource://" + getHostActivity().getPackageName() + "/" + (ThemesManager.getInstance().isNightModeOn(getHostActivity()) ? R.raw.animation_fingerprint_added_night : R.raw.animation_fingerprint_added)));
        mBinding.videoView.setOnPreparedListener(mp -> {
            // Looping is set on the prepared player, because the MediaPlayer only becomes
            // available in this callback.
            mp.setLooping(true);

            // The placeholder covering the video is hidden 200 ms after preparation, posted
            // through the placeholder view itself.
            mBinding.viewPlaceholder.postDelayed(()->{ mBinding.viewPlaceholder.setVisibility(View.GONE); }, 200);
        });

        mBinding.buttonDoMigration.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick(view, "Starting keys migration");
            mViewModel.startMigration();
        });

        mBinding.buttonCancel.setOnClickListener((view)->{
            ViewEditor.getInstance().registerClick(view, "Button \"Back\" for migration");
            // Cancel goes through the host activity's back handling instead of removing the
            // fragment here.
            getHostActivity().onBackPressed();
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        mBinding.videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mBinding.videoView.start();
    }

    @Override
    protected FragmentMigrationBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentMigrationBinding.inflate(inflater, container, false);
    }
}
