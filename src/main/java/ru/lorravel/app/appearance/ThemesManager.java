/*
 * Keeps the loaded themes and the one in use, colours views from it and switches the day/night
 * mode. findThemes loads each subdirectory of the app's themes folder and picks the current theme
 * through defineCurrentTheme. downloadTheme fetches and unpacks an archive on a new thread and
 * replaces the set entry for that system. validateThemes and manageAddedUser recompute the current
 * theme as users change. applyTheme and getColor then read colours from the current theme, falling
 * back to each colour's default light or dark value when there is no theme or no entry. The saved
 * day/night choice goes through SharedData.
 */
package ru.lorravel.app.appearance;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.FileSystemUtils;
import ru.lorravel.app.utils.NetworkUtils;
import ru.lorravel.app.utils.ViewEditor;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

public class ThemesManager implements Logger {
    /**
     * Backed by a ConcurrentHashMap, so the download thread can add and remove entries while other
     * callers iterate without a ConcurrentModificationException; downloadTheme keeps at most one
     * entry per system id.
     */
    private final Set<Theme> mThemes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static ThemesManager sInstance;
    /**
     * Null means the default colours of Theme.Colours are used; otherwise it is one entry of
     * mThemes chosen by defineCurrentTheme or manageAddedUser.
     */
    private Theme mCurrentTheme;

    private ThemesManager() { }

    public static ThemesManager getInstance() {
        if (sInstance == null) sInstance = new ThemesManager();
        return sInstance;
    }

    /**
     * Reconciles the saved mode with the system mode. Saved Light while the system is in night
     * mode switches to day; saved Light in a day system, or saved Dark in a night system, already
     * matches and is reset to System. Saved Dark in a day system switches to night.
     * switchDayNightMode itself saves Light or Dark again.
     */
    public void applyInitialDayNightMode(AppCompatActivity activity) {
        try {
            //проверяем, нужно ли выставлять режим дня/ночи (подгоняем его под тот, что был сохранен в приложении)
            AppearanceMode appearanceMode = SharedData.getInstance().getAppearanceMode();
            i("Last saved day/night mode: " + appearanceMode);
            if (appearanceMode != AppearanceMode.System) {
                final boolean nightModeOn = isNightModeOn(activity);
                if (appearanceMode == AppearanceMode.Light) {
                    //if system is in night mode, switch to day mode
                    if (nightModeOn) {
                        switchDayNightMode(activity, true);
                    }
                    //if system night mode is off and light mode is on, switch the day/night mode
                    //to the system's settings
                    else {
                        SharedData.getInstance().setAppearanceMode(AppearanceMode.System);
                    }
                } else if (appearanceMode == AppearanceMode.Dark) {
                    //if dark mode is on in the app and night mode is on in the system, switch the day/night mode
                    //to the system's settings
                    if (nightModeOn)
                        SharedData.getInstance().setAppearanceMode(AppearanceMode.System);
                    //if dark mode is on in the app, but is off in the system,
                    //switch the system's day/night mode to the app's
                    else
                        switchDayNightMode(activity, true);
                }
            }
        }
        catch (Exception ex) {
            e("Caught exception applying initial day/night mode", ex);
        }
    }

    //устанавливаем тему
    public void applyTheme(AppCompatActivity activity, View... views) {
        try {
            d("Current theme is " + (mCurrentTheme == null ? null : mCurrentTheme.getSystemId()));
            final boolean nightModeOn = isNightModeOn(activity);
            final Resources resources = activity.getResources();
            for(View v : views) applyThemeForView(resources, mCurrentTheme,
                    nightModeOn, v);
        } catch (Exception ex) {
            e("Caught exception trying to apply theme", ex);
        }
    }

    /**
     * The view's tag must be a String holding a Theme.Colours constant name. An unknown name makes
     * valueOf throw, and a non-String tag makes the cast throw; both are caught below, so that
     * view is left unchanged.
     */
    private void applyThemeForView(Resources resources, Theme theme, boolean nightModeOn, View view) {
        try {
            //смотрим, какой неймколор у View
            String viewTag = (String)view.getTag();
            d("Applying theme to view with tag " + viewTag + " of type " + view.getClass().getSimpleName());
            if (viewTag == null) return;
            //ищем значение цвета для данного тега
            int resolvedColor = resolveColor(theme, nightModeOn, Theme.Colours.valueOf(viewTag));
            // Logs the colour as hexadecimal, for example 0xFF2196F3 prints as FF2196F3.
            d("Resolved color: " + String.format("%1X", resolvedColor));

            // Handles the non-accent tags; the "declineButton" case is last, so leaving it without
            // break just ends the switch.
            switch (viewTag) {
                case "textButton":
                case "error": {
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(resolvedColor);
                    }
                    break;
                }
                case "success": {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                }
                case "declineButton": {
                    if (view instanceof ImageButton) {
                        // A ColorStateList takes the first entry whose states all match, so any
                        // enabled button gets the resolved colour, a disabled one gets colorGray1,
                        // and the pressed entry is reached only by a pressed disabled view.
                        final int[][] states = new int[][] {
                                new int[] { android.R.attr.state_enabled},
                                new int[] {-android.R.attr.state_enabled},
                                new int[] {android.R.attr.state_pressed}
                        };
                        final int[] colors = new int[] {
                                resolvedColor,
                                resources.getColor(R.color.colorGray1),
                                resolvedColor
                        };
                        view.setBackgroundTintList(new ColorStateList(states, colors));
                    }
                }
            }

            //дальше обрабатываются только вью с акцентным цветом
            if (!"accentColor".equals(viewTag)) return;

            //1) ColorStateList
            if (view instanceof SwitchCompat) {
                final int[][] states = new int[][] {
                        new int[] {android.R.attr.state_checked},
                        new int[] {-android.R.attr.state_checked}
                };
                final int[] thumbColors = new int[] {
                        resolvedColor,
                        resources.getColor(R.color.colorGray1)
                };
                // Masking with 0x80ffffff keeps only the top bit of alpha, so an opaque colour
                // becomes half transparent: 0xFF2196F3 & 0x80FFFFFF = 0x802196F3.
                final int[] halfTransparent = new int[] {
                        resolvedColor & 0x80ffffff,
                        resources.getColor(R.color.colorGray4) & 0x80ffffff
                };
                ((SwitchCompat)view).setThumbTintList(new ColorStateList(states, thumbColors));
                ((SwitchCompat)view).setTrackTintList(new ColorStateList(states, halfTransparent));
            } else if (view instanceof ProgressBar) {
                // An empty state set matches every state, so the indicator always uses the
                // resolved colour.
                final int[][] states = new int[][] {
                        new int[] {}
                };
                final int[] indicatorColors = new int[] {
                        resolvedColor
                };
                ((ProgressBar)view).setIndeterminateTintList(new ColorStateList(states, indicatorColors));
            } else if (view instanceof EditText) {
                // Disabled or unfocused fields get colorGray1; the empty last entry catches the
                // rest, which is a focused, enabled field, and gives it the accent colour.
                final int[][] states = new int[][] {
                        new int[] {-android.R.attr.state_enabled},
                        new int[] {-android.R.attr.state_focused},
                        new int[] {}
                };
                final int[] baseColors = new int[] {
                        resources.getColor(R.color.colorGray1),
                        resources.getColor(R.color.colorGray1),
                        resolvedColor
                };
                // The cursor colour goes through ViewEditor because it is set separately from the
                // background tint.
                ViewEditor.getInstance().setCursorColor((EditText)view, resolvedColor);
                view.setBackgroundTintList(new ColorStateList(states, baseColors));
            } else if (view instanceof RadioButton) {
                final int[][] states = new int[][] {
                        new int[] {android.R.attr.state_checked},
                        new int[] {-android.R.attr.state_checked}
                };
                final int[] baseColors = new int[] {
                        resolvedColor,
                        resources.getColor(R.color.colorGray2)
                };
                ((RadioButton)view).setButtonTintList(new ColorStateList(states, baseColors));
            } else if (view instanceof CheckBox) {
                final int[][] states = new int[][] {
                        new int[] {android.R.attr.state_checked},
                        new int[] {-android.R.attr.state_checked}
                };
                final int[] baseColors = new int[] {
                        resolvedColor,
                        resources.getColor(R.color.colorGray2)
                };
                ((CheckBox)view).setButtonTintList(new ColorStateList(states, baseColors));
            }

            //2) PorterDuff.Mode colors
            else if (view instanceof ImageView) {
                ((ImageView)view).setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
            } else if (view instanceof Button) {
                final int[][] states = new int[][] {
                        new int[] {android.R.attr.state_enabled},
                        new int[] {-android.R.attr.state_enabled},
                        new int[] {android.R.attr.state_pressed}
                };
                final int[] colors = new int[] {
                        resolvedColor,
                        resources.getColor(R.color.colorGray1),
                        resolvedColor
                };
                view.setBackgroundTintList(new ColorStateList(states, colors));
            }

            //3) Backgrounds
            else if (view instanceof FrameLayout) {
                // A FrameLayout gets the accent colour as its background tint in every state.
                final int[][] states = new int [][] {
                        new int[] {}
                };
                final int[] baseColors = new int[] {
                        resolvedColor
                };
                view.setBackgroundTintList(new ColorStateList(states, baseColors));
            }
        } catch (Exception ex) {
            e("Caught exception trying to apply theme for view", ex);
        }
    }

    //проверяем, активен ли ночной режим
    public boolean isNightModeOn(AppCompatActivity activity) {
        boolean nightModeOn = false;
        try {
            int mode = activity.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            nightModeOn = mode == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            e("Caught exception while checking night mode", e);
        }
        return nightModeOn;
    }

    //ищем тему по публичному идентификатору системы
    public Theme findThemeBySystemId(String id) {
        for (Theme theme : mThemes) {
            if (id.equals(theme.getSystemId())) return theme;
        }
        return null;
    }

    //ищем цвета из темы
    private int resolveColor(Theme theme, boolean nightMode, Theme.Colours colour) {
        int result;
        //если темы нет
        if (theme == null) {
            //если ночной режим, ставим стандартно-ночные цвета
            if (nightMode) result = colour.defaultDarkValue;
                //иначе, стандартно-дневные
            else result = colour.defaultLightValue;
        }
        //если режим ночной
        else if (nightMode) {
            //находим цвета из ночной темы
            Integer c = theme.getDarkMode().getColours().get(colour);
            //если число не найдено, надо поставить стандартный
            result = c == null ? colour.defaultDarkValue : c;
        }
        //иначе ищем дневные цвета
        else {
            Integer c = theme.getLightMode().getColours().get(colour);
            //если число не найдено, надо поставить стандартный
            result = c == null ? colour.defaultLightValue : c;
        }
        return result;
    }

    //переключает режим дня/ночи
    public void switchDayNightMode(AppCompatActivity activity, boolean keepProgressBarsSystemColors) {
        //if night mode is on
        try {
            if (isNightModeOn(activity)) {
                i("Night mode is on, switching to the day mode");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !keepProgressBarsSystemColors)
                    activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                //светлая строка состояния
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                SharedData.getInstance().setAppearanceMode(AppearanceMode.Light);
                SharedData.getInstance().setDarkModePreferred(false);
            }
            //if night mode is off
            else {
                i("Night mode is off, switching to the night mode");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !keepProgressBarsSystemColors)
                    //ставим ночной режим
                    activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                // Clearing all visibility flags drops the light status bar flag, so night mode
                // gets light status bar icons.
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
                SharedData.getInstance().setAppearanceMode(AppearanceMode.Dark);
                SharedData.getInstance().setDarkModePreferred(true);
            }
        }
        catch (Exception ex) {
            e("Caught exception switching day/night mode", ex);
        }
    }

    //скачиваем и распаковываем тему
    public void downloadTheme(PCUser key, DownloadThemeCallback downloadThemeCallback) {
        new Thread(() -> {
            File file = null;
            try {
                //проверяем адрес для скачки темы
                if (key.getDeviceId() == null || key.getDeviceId().isEmpty()) {
                    e("No URL to download theme for key " + key);
                    downloadThemeCallback.onFinished(null, false);
                    return;
                }
                //папка с темами
                final File themeDirectory = new File(
                        PayControlApplication.getInstance().getFilesDir(), "themes");
                //создаем файл для скачки
                file = new File(themeDirectory, key.getPublicId() + ".theme");
                if (!file.exists()) {
                    //делаем файл
                    i("Creating a file to save theme to");
                    if (!file.createNewFile()) {
                        e("Cannot create a file to save theme to");
                        downloadThemeCallback.onFinished(null, false);
                        return;
                    }
                }
                //пытаемся найти такую тему
                Theme theme = findThemeBySystemId(key.getPublicId());
                i("Found already downloaded theme: " + theme);

                // Zero when no theme for this system is loaded yet, so downloadFile gets no
                // earlier modification time to compare against.
                long fileLastModified = theme == null ? 0 : theme.getLastModified();

                //preparing URL for the file
                String terminalURI = key.getDeviceId();
                // Drops one trailing slash so the path is not doubled: "base/" becomes "base", and
                // the URL becomes "base/themes/v52/<publicId>".
                if (terminalURI.endsWith("/")) terminalURI = terminalURI.substring(0, terminalURI.length() - 1);
                String url = terminalURI + "/themes/v52/" + key.getPublicId();
                //starting to download
                i("Starting to download theme for " + key.getUserId());
                boolean downloaded = NetworkUtils.getInstance().downloadFile(
                        url, file, fileLastModified);

                i("Theme for " + key.getUserId() + " is downloaded: " + downloaded);
                // A false result covers both a failed download and an up-to-date theme; either way
                // no theme is passed back.
                if (!downloaded) {
                    w("Could not download an archive or theme is up-to-date");
                    downloadThemeCallback.onFinished(null,
                            false);
                    return;
                }

                final File unpackDirectory = new File(themeDirectory, key.getPublicId());

                //делаем директорию
                if (!unpackDirectory.exists() && !unpackDirectory.mkdir()) {
                    e("Cannot create theme directory " + unpackDirectory.getAbsolutePath());
                    downloadThemeCallback.onFinished(null, false);
                    return;
                }
                else {
                    i("Directory " + unpackDirectory.getAbsolutePath() + " exists");
                }

                //распаковываем файл
                if (!FileSystemUtils.getInstance().unpackArchive(file, unpackDirectory)) {
                    e("Cannot unpack archive to a theme directory");
                    downloadThemeCallback.onFinished(null, false);
                    return;
                }

                //сохраняем время, когда скачали тему
                final File lastModifiedFile = new File(unpackDirectory, "last_modified");
                if (!lastModifiedFile.exists()) {
                    if (!lastModifiedFile.createNewFile()) e("Cannot create file with last modified");
                }
                // Overwrites the file (append false) with the current time in whole seconds as
                // UTF-8 decimal text; for example 1234567890123 ms is written as "1234567890".
                try (FileOutputStream fos = new FileOutputStream(lastModifiedFile,false)) {
                    fos.write(Long.valueOf(System.currentTimeMillis() / 1000L).toString().getBytes(StandardCharsets.UTF_8));
                }

                FileSystemUtils.getInstance().logDirectoryContent(unpackDirectory);
                //добавляем тему в лист и разбираемся с новой версией
                Theme newTheme = new Theme(unpackDirectory);
                // Removes every loaded entry with the same system id before adding the new one, so
                // the set holds one theme per system.
                for (Iterator<Theme> iter = mThemes.iterator(); iter.hasNext();) {
                    Theme t = iter.next();
                    if (t.getSystemId().equals(newTheme.getSystemId())) {
                        iter.remove();
                        i("Deleted version for the theme with system id = " + newTheme.getSystemId());
                    }
                }

                // mCurrentTheme still refers to the old object; it is not replaced here, and the
                // flag only tells the callback whether the current system's theme was the one
                // refreshed.
                boolean isNewThemeCurrent = mCurrentTheme != null &&
                        mCurrentTheme.getSystemId().equals(newTheme.getSystemId());

                mThemes.add(newTheme);

                //вызываем колбек
                downloadThemeCallback.onFinished(newTheme, isNewThemeCurrent);
            } catch (Exception ex) {
                e("Caught exception trying to download a theme", ex);
                downloadThemeCallback.onFinished(null, false);
            } finally {
                //чистим временный файл
                if (file != null && file.exists())
                    i("Deleting temporary theme archive: " + file.delete());
            }
        }).start();
    }

    //ищет все скачанные темы и задает текущую
    public void findThemes() {
        try {
            //ищем все скачанные темы
            final File storage = new File(PayControlApplication.getInstance().getFilesDir(),
                    "themes");

            if (!storage.exists())
                //делаем папку для темы
                if (!storage.mkdir()) {
                    e("Cannot create themes directory");
                    return;
                }
            String[] files = storage.list();

            // Plain files such as leftover archives are skipped; only directories become themes.
            for (String s : files) {
                d("Content in themes dir: " + s);
                File f = new File(storage, s);
                if (f.isDirectory()) mThemes.add(new Theme(f));
            }
            i("Found " + mThemes.size() + " themes");

            //определяем, есть ли такая тема на устройстве
            defineCurrentTheme();
        } catch (Exception ex) {
            e("An error occurred while initializing ThemesManager, some functionality will be malfunctioning", ex);
        }
    }

    //определяет текущую тему
    private void defineCurrentTheme() {
        //узнаем идентификаторы всех систем
        Set<String> systems = findUniqueSystems();
        //если есть доступ только к одной системе - показываем ее тему, а не дефолтную
        if (systems.size() == 1) {
            for (Theme t : mThemes) {
                if (systems.contains(t.getSystemId())) {
                    i("Found theme for a system with id = " + t.getSystemId() + ", setting as current");
                    mCurrentTheme = t;
                    return;
                }
            }
        }
        //показываем дефолтную тему
        mCurrentTheme = null;
    }

    //нужно для проверки на множественность систем или переключения/удаления темы
    private Set<String> findUniqueSystems() {
        // A HashSet, so users of the same system count once; the returned set is new and may be
        // changed by the caller.
        Set<String> publicIds = new HashSet<>();
        // Each user's public id names a system, matching the system ids of loaded themes.
        List<PCUser> existingKeys = PCUsersManager.getAllUsers();
        for (PCUser key : existingKeys) publicIds.add(key.getPublicId());
        i("Found " + publicIds.size() + " unique systems: " + publicIds);
        return publicIds;
    }

    private void deleteThemeFromStorage(Theme theme) {
        // Deletes themes/<systemId>, the directory downloadTheme unpacked that system's theme
        // into.
        File themeDir = new File(PayControlApplication.getInstance().getFilesDir() + "/" +
                "themes" + "/" + theme.getSystemId());
        if (themeDir.exists()) i("Deleted theme directory for " + theme.getSystemId() + ": " +
                FileSystemUtils.getInstance().deleteDirectory(themeDir));
    }

    //вызывается при добавлении пользователя
    public boolean manageAddedUser(PCUser user) {
        ms("manageAddedUser()");
        boolean themeChanged = false;
        try {
            Set<String> systems = findUniqueSystems();
            // A second user of the one system already shown reloads its theme object, in case a
            // newer one was downloaded.
            systems.add(user.getPublicId());
            Theme t = findThemeBySystemId(user.getPublicId());
            if (mCurrentTheme == null) {
                i("Default theme is currently applied");
                //если доступна только одна система и ее тема найдена - надо ее отобразить
                if (systems.size() == 1) {
                    i("The added user is a first one");
                    if (t != null) {
                        mCurrentTheme = t;
                        themeChanged = true;
                    } else i("No theme found for a new user, keeping a default theme");
                } else i("More than one system available, keeping a default theme");
            } else {
                i("Theme for system " + mCurrentTheme.getSystemId() + " is currently applied");
                //если доступна только одна система (которая и так уже показана) и тема найдена -
                //достаточно ее абдейтить
                if (systems.size() == 1) {
                    w("The added user is belongs to " +
                            "the only system that has already been registered on the device");
                    if (t != null) {
                        i("Theme for system " + mCurrentTheme.getSystemId() + " is updated");
                        mCurrentTheme = t;
                        themeChanged = true;
                    } else i("Keeping current theme");
                } else {
                    //иначе ставим дефолтную тему
                    i("More than one system available, setting a default theme");
                    mCurrentTheme = null;
                    themeChanged = true;
                }
            }
            return themeChanged;
        } catch (Exception ex) {
            e("Caught exception checking whether the theme was changed", ex);
            // Any exception reports no change, leaving mCurrentTheme as it was at that point.
            return false;
        }
    }

    //проверяем актуальность темы для всех существующих нюзеров
    public boolean validateThemes() {
        try {
            ms("validateThemes()");
            //запоминаем, какая тема была
            Theme oldTheme = mCurrentTheme;
            //ищем все системы и сравниваем с сохраненными темами
            List<PCUser> users = PCUsersManager.getAllUsers();
            for (Iterator<Theme> iter = mThemes.iterator(); iter.hasNext();) {
                Theme t = iter.next();
                boolean exists = false;
                for (PCUser u : users) {
                    if (u.getPublicId().equals(t.getSystemId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    //если нету, удаляем тему
                    deleteThemeFromStorage(t);
                    // Iterator removal on the concurrent set is allowed while iterating, so no
                    // separate list of removals is needed.
                    iter.remove();
                }
            }
            defineCurrentTheme();
            i("Old theme = " + oldTheme);
            i("New theme = " + mCurrentTheme);
            if (oldTheme == null && mCurrentTheme == null) return false;
            else if (oldTheme != null && mCurrentTheme == null
                    || oldTheme == null && mCurrentTheme != null) return true;
            else return !oldTheme.getSystemId().equals(mCurrentTheme.getSystemId());
        } catch (Exception ex) {
            e("Caught exception trying to validate themes", ex);
            return false;
        }
    }

    //удаляет все темы
    public void deleteAllThemes() {
        // Only deletes the folder on disk; mThemes and mCurrentTheme keep their entries until
        // findThemes or validateThemes runs again.
        i("Deleted themes directory: " + FileSystemUtils.getInstance().deleteDirectory(
                new File(PayControlApplication.getInstance().getFilesDir(), "themes"))
        );
    }

    /**
     * Same lookup and fallbacks as resolveColor, but always for mCurrentTheme and the activity's
     * present night flag. Unlike applyTheme it catches nothing, so exceptions reach the caller.
     */
    public int getColor(AppCompatActivity activity, Theme.Colours colors) {
        boolean nightMode = isNightModeOn(activity);
        if (mCurrentTheme == null) {
            return nightMode ? colors.defaultDarkValue : colors.defaultLightValue;
        } else if (nightMode) {
            //находим цвета из ночной темы
            Integer c = mCurrentTheme.getDarkMode().colours.get(colors);
            //если число не найдено, надо поставить стандартный
            return c == null ? colors.defaultDarkValue : c;
        } else {
            Integer c = mCurrentTheme.getLightMode().colours.get(colors);
            //если число не найдено, надо поставить стандартный
            return c == null ? colors.defaultLightValue : c;
        }
    }


    /**
     * Receives the outcome of downloadTheme on its worker thread; newTheme is null on failure and
     * then the flag is false.
     */
    public interface DownloadThemeCallback {
        void onFinished(Theme newTheme, boolean currentThemeChanged);
    }
}
