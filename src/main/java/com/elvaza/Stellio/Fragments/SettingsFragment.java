/*
 * Builds the settings screen from an inflated layout of preference rows. Each row's click or long
 * click goes to a folder chooser, a color picker, a confirmation dialog, an external intent or a
 * background cleanup task. Chosen values are committed to the shared "main_pref" preferences, and
 * the matching row subtitle is updated. While its view exists, the fragment registers itself with
 * the playback fragment for color filter changes and with the menu fragment for VK status, then
 * detaches both in onDestroyView. After recreation, dialogs still held by the fragment manager are
 * found by tag and given their listeners again.
 */
package com.elvaza.Stellio.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Activities.LiveSpec;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Dialogs.BoundKeyDialog;
import com.elvaza.Stellio.Dialogs.ColorPickerDialog;
import com.elvaza.Stellio.Dialogs.CpaCompletedDialog;
import com.elvaza.Stellio.Dialogs.FoldersChooserDialog;
import com.elvaza.Stellio.Dialogs.IndexConfirmListener;
import com.elvaza.Stellio.Dialogs.LicenseDialog;
import com.elvaza.Stellio.Dialogs.PurchaseDialog;
import com.elvaza.Stellio.Dialogs.ResultCallback2;
import com.elvaza.Stellio.Dialogs.StringIntListener;
import com.elvaza.Stellio.Dialogs.SureDialog;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.vk.AdApi;
import com.elvaza.Stellio.Views.CompoundCheckboxPref;
import com.elvaza.Stellio.Views.CompoundItemPref;
import com.elvaza.Stellio.Views.CompoundListPref;
import com.elvaza.Stellio.Views.CompoundMainPref;

import java.io.File;
import java.util.Locale;

/**
 * Implements each listener role itself, so dialogs and sibling fragments call back into this
 * instance. Folder choices arrive in onValueChanged keyed by request code, and the picked color
 * arrives in onResult.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends BaseFragment implements
        View.OnClickListener,
        View.OnLongClickListener,
        ResultCallback2,
        StringIntListener,
        VkStatusListener,
        ColorFilterListener
{
    /**
     * Rows whose subtitles mirror stored values and are rewritten after a dialog returns; all are
     * looked up in onCreateView and are null before it runs.
     */
    private CompoundItemPref initFolderPref;
    private CompoundItemPref albumArtFolderPref;
    private CompoundItemPref vkFolderPref;
    private CompoundItemPref scanFolderPref;
    private CompoundItemPref elementsColorPref;
    private CompoundCheckboxPref useAverageColorPref;
    private CompoundItemPref vkLogoutPref;
    private CompoundItemPref keyPref;
    CompoundMainPref audioPref;
    CompoundMainPref vkPref;
    CompoundMainPref coversPref;
    CompoundMainPref othersPref;
    CompoundMainPref scannerPref;
    CompoundMainPref aboutPref;
    CompoundMainPref wearPref;
    private CompoundListPref languagesPref;
    private CompoundListPref encodingsPref;

    /**
     * Long-press counters for the hidden licence and key actions; nothing here saves them, so a
     * recreated fragment starts again at 0.
     */
    private int licenseClickCount = 0;
    private int keyClickCount = 0;

    /**
     * Root folder for scanning, falling back to "/" when none has been chosen; onValueChanged
     * writes it under the same key.
     */
    public static String getScanFolder() {
        return getAppPreferences().getString("scanfolder", "/");
    }

    /**
     * Both accessors open the same "main_pref" file in multi-process mode. This one needs a
     * caller's context, while getAppPreferences uses the application instance and so works from
     * static code with no activity.
     */
    public static SharedPreferences getPreferences(Context cntx) {
        return cntx.getSharedPreferences("main_pref", Context.MODE_MULTI_PROCESS);
    }

    public static SharedPreferences getAppPreferences() {
        Context cntx = MyApplication.getInstance();
        return cntx.getSharedPreferences("main_pref", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View res = inflater.inflate(R.layout.preferences, container, false);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Section headers are kept as fields so applyColorFilter and the delayed reveal in
        // onActivityCreated can reach them.
        audioPref = (CompoundMainPref)res.findViewById(R.id.prefAudio);
        vkPref = (CompoundMainPref)res.findViewById(R.id.prefVk);
        coversPref = (CompoundMainPref)res.findViewById(R.id.prefCovers);
        othersPref = (CompoundMainPref)res.findViewById(R.id.prefOthers);
        aboutPref = (CompoundMainPref)res.findViewById(R.id.prefAbout);
        wearPref = (CompoundMainPref)res.findViewById(R.id.prefWear);

        initFolderPref = (CompoundItemPref)res.findViewById(R.id.prefInitFolder);
        // Folder rows show their stored paths as subtitles from the start; onValueChanged later
        // rewrites the same subtitles.
        initFolderPref.setSubTitle(AudioFileUtils.getBeginningFolder(false));
        initFolderPref.setOnClickListener(this);
        albumArtFolderPref = (CompoundItemPref)res.findViewById(R.id.prefAlbumArtFolder);
        albumArtFolderPref.setOnClickListener(this);
        albumArtFolderPref.setSubTitle(AlbumArtTask.getAlbumArtFolder(false));
        vkFolderPref = (CompoundItemPref)res.findViewById(R.id.prefVkFolder);
        vkFolderPref.setOnClickListener(this);
        vkFolderPref.setSubTitle(AudioFileUtils.getBufferedTracksDir(false));

        vkLogoutPref = (CompoundItemPref)res.findViewById(R.id.prefVkLogout);
        scannerPref = (CompoundMainPref)res.findViewById(R.id.prefScanner);
        languagesPref = (CompoundListPref)res.findViewById(R.id.prefLanguages);
        encodingsPref = (CompoundListPref)res.findViewById(R.id.prefEncodings);

        scanFolderPref = (CompoundItemPref)res.findViewById(R.id.prefScanFolder);
        scanFolderPref.setOnClickListener(this);
        scanFolderPref.setSubTitle(getScanFolder());

        //Настраиваем цвет
        elementsColorPref = (CompoundItemPref)res.findViewById(R.id.prefElementsColor);
        elementsColorPref.setOnClickListener(this);
        // The string form is only displayed; the picker is seeded from the separate "intColor"
        // value in onClick, and onResult writes both together.
        String colorString = getAppPreferences().getString("stringColor", "#FF7C7C7C");
        elementsColorPref.setSubTitle(colorString);

        // The account row doubles as login and logout: its labels depend on the session state at
        // inflation time and are changed again by onClick and the VK status callbacks.
        if (UserSession.getInstance().isLoggedIn()){
            String name = UserSession.getInstance().userName;
            vkLogoutPref.setTitle(getResources().getString(R.string.vk_logout));
            vkLogoutPref.setSubTitle(name);
        }
        else {
            vkLogoutPref.setTitle(getString(R.string.authorization));
            vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
        }

        res.findViewById(R.id.prefEvaluateApp).setOnClickListener(this);
        res.findViewById(R.id.prefContact).setOnClickListener(this);
        res.findViewById(R.id.prefShareApp).setOnClickListener(this);
        res.findViewById(R.id.prefOnSite).setOnClickListener(this);
        res.findViewById(R.id.prefVkImport).setOnClickListener(this);
        res.findViewById(R.id.prefVkStellioImport).setOnClickListener(this);
        // tmpView is reused: it holds the licences row for these two calls, then the policy row,
        // whose listeners are attached only after the three unrelated rows below.
        View tmpView = res.findViewById(R.id.prefLicenses);
        tmpView.setOnClickListener(this);
        tmpView.setOnLongClickListener(this);
        tmpView = res.findViewById(R.id.prefPolicy);
        res.findViewById(R.id.prefDropDb).setOnClickListener(this);
        res.findViewById(R.id.prefCoversDeleteCache).setOnClickListener(this);
        res.findViewById(R.id.prefVkDeleteCache).setOnClickListener(this);
        tmpView.setOnClickListener(this);
        tmpView.setOnLongClickListener(this);
        vkLogoutPref.setOnClickListener(this);

        // The checkbox row gets this fragment as its click listener; onClick forwards to the row's
        // own onClick before reloading colors.
        useAverageColorPref = (CompoundCheckboxPref)res.findViewById(R.id.prefUseAverageColor);
        useAverageColorPref.setOnClickListener(this);
        keyPref = (CompoundItemPref)res.findViewById(R.id.prefKey);
        keyPref.setOnLongClickListener(this);
        keyPref.setOnClickListener(this);

        //Кнопка оплаты
        SecurePreferences sp = new SecurePreferences(getActivity());
        // The key row is shown only when "promo" is exactly "ok", and equals on the literal is
        // simply false for a missing value. Its subtitle is the stored "code", or "bind" when the
        // code is blank. INVISIBLE still reserves the row's space in the layout.
        String promo = sp.getString("promo");
        if ("ok".equals(promo)) {
            String key = sp.getString("code");
            keyPref.setVisibility(View.VISIBLE);
            keyPref.setSubTitle(AudioFileUtils.isBlank(key)?sp.getString("bind"):key);
        } else {
            keyPref.setVisibility(View.INVISIBLE);
        }

        return res;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_settings, menu);
    }

    /**
     * Tints the section headers and the two list rows with the filter from the playback fragment.
     * It runs once at creation with the current static filter and again on every
     * onColorFilterChanged.
     */
    private void applyColorFilter(ColorFilter cf) {
        aboutPref.setColorFilter(cf);
        audioPref.setColorFilter(cf);
        vkPref.setColorFilter(cf);
        coversPref.setColorFilter(cf);
        othersPref.setColorFilter(cf);
        scannerPref.setColorFilter(cf);
        wearPref.setColorFilter(cf);
        languagesPref.setColorFilter(cf);
        encodingsPref.setColorFilter(cf);
    }

    @Override
    public void onColorFilterChanged(ColorFilter cf) {
        applyColorFilter(cf);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = getMainActivity();
        // Detaches the status listener so the menu fragment stops updating views that no longer
        // exist. Both the activity and the menu fragment may already be null.
        if (activity != null && activity.menuFragment != null) {
            activity.menuFragment.setListener(null);
        }
        // Clears the playback fragment's color listener the same way, ending the registration made
        // in onActivityCreated.
        if (activity != null && activity.playbackFragment != null) {
            activity.playbackFragment.setColorFilterListener(null);
        }
    }

    /**
     * Returns the bare charset name for decoding, or null for the default. A stored label such as
     * "Russian - Cp1251" is cut at " - " to give "Cp1251"; a label with no dash, such as
     * "Default", gives null. With nothing stored, the language (saved, else the locale's) is
     * checked and a label like "X - ru" reduced to "ru". For "ru" the Russian label is saved and
     * "Cp1251" returned; any other language leaves null.
     */
    public static String getEncodingName(SharedPreferences sp) {
        String enc = sp.getString("encoding", null);
        if (enc == null) {
            String currentLanguage = sp.getString("language", Locale.getDefault().getLanguage());
            if (currentLanguage.contains("-")) {
                currentLanguage = currentLanguage.split(" - ")[1];
            }
            if (currentLanguage.equals("ru")) {
                // commit() writes synchronously, so later calls find the label and take the stored
                // branch.
                sp.edit().putString("encoding", "Russian - Cp1251").commit();
                enc = "Cp1251";
            }
        } else if (enc.contains("-")) {
            enc = enc.split(" - ")[1];
        } else {
            enc = null;
        }
        return enc;
    }

    /**
     * Same first-run logic as getEncodingName, but returns the whole label for display. A stored
     * label comes back unchanged, "Russian - Cp1251" is returned after saving it for a Russian
     * language, and "Default" otherwise, which is not saved.
     */
    public static String getEncodingOrDefault(SharedPreferences sp) {
        String encoding = sp.getString("encoding", null);
        if (encoding == null) {
            String currentLanguage = sp.getString("language", Locale.getDefault().getLanguage());
            if (currentLanguage.contains("-")) {
                currentLanguage = currentLanguage.split(" - ")[1];
            }
            if (currentLanguage.equals("ru")) {
                sp.edit().putString("encoding", "Russian - Cp1251").commit();
                encoding = "Russian - Cp1251";
            } else {
                encoding = "Default";
            }
        }
        return encoding;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleAndIcon(getResources().getString(R.string.settings), R.drawable.icon_settings);

        // Precondition: the activity, its playbackFragment and its menuFragment are non-null here,
        // since all three are dereferenced directly.
        final MainActivity activity = getMainActivity();
        // Tints with the filter already current before registering, so the screen matches even if
        // no change event arrives; both registrations are undone in onDestroyView.
        applyColorFilter(PlaybackFragment.currentColorFilter);
        activity.playbackFragment.setColorFilterListener(this);
        activity.menuFragment.setListener(this);

        // The language subtitle shows the raw stored value, else the locale's language code. The
        // encoding label comes from getEncodingOrDefault, which may save the Russian default as a
        // side effect.
        SharedPreferences sp = getPreferences(activity);
        languagesPref.setSubTitle(sp.getString("language", Locale.getDefault().getLanguage()));
        encodingsPref.setSubTitle(getEncodingOrDefault(sp));

        // A dialog recreated by the fragment manager comes back without the listener set in code,
        // so each is found by the tag it was shown with and reattached here.
        if (savedInstanceState != null) {
            FoldersChooserDialog dlg = (FoldersChooserDialog) getFragmentManager().findFragmentByTag("FoldersChooserDialog");
            if (dlg != null) {
                dlg.setOnFolderChosenListener(this);
            }
            ColorPickerDialog colorPickerDialog = (ColorPickerDialog) getFragmentManager().findFragmentByTag("ColorPickerDialog");
            if (colorPickerDialog != null) {
                colorPickerDialog.setOnColorSelectedListener(this);
            }
            SureDialog sureDlg  = (SureDialog) getFragmentManager().findFragmentByTag("SureDialog");
            if (sureDlg != null) {
                // Both cache confirmations share the "SureDialog" tag; the key the dialog was
                // created with tells which cache it must clear.
                String key = sureDlg.getKey();
                if ("vkDeleteNoAsk".equals(key)) {
                    sureDlg.setResultListener(new IndexConfirmListener() {
                        @Override
                        public void onIndexConfirmed(int index) {
                            clearVkCache();
                        }
                    });
                } else if ("coversDeleteNoAsk".equals(key)) {
                    sureDlg.setResultListener(new IndexConfirmListener() {
                        @Override
                        public void onIndexConfirmed(int index) {
                            clearCoversCache();
                        }
                    });
                }
            }
        }
        // Posted rather than run inline so the header changes happen on a later pass of the main
        // loop; the fragment may be gone by then, hence the isUnavailable check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isUnavailable()) {
                    // The entry animation plays only on a fresh start, not when restoring after
                    // recreation; visibility is set in both cases.
                    if (savedInstanceState == null) {
                        aboutPref.animateIn();
                        audioPref.animateIn();
                        coversPref.animateIn();
                        othersPref.animateIn();
                        vkPref.animateIn();
                        scannerPref.animateIn();
                        wearPref.animateIn();
                    }
                    aboutPref.setVisibility(View.VISIBLE);
                    audioPref.setVisibility(View.VISIBLE);
                    coversPref.setVisibility(View.VISIBLE);
                    othersPref.setVisibility(View.VISIBLE);
                    vkPref.setVisibility(View.VISIBLE);
                    scannerPref.setVisibility(View.VISIBLE);
                    wearPref.setVisibility(View.VISIBLE);
                    if (!isUnavailable()) {
                        // 1 = full-screen touch mode of the sliding menu
                        activity.getSlidingMenu().setTouchModeAbove(1);
                    }
                }
            }
        }, 1);
    }

    /**
     * Deletes the cached-track records on a pool thread so the UI thread is not blocked. It then
     * toasts on the UI thread only if the fragment is still available. Also called from restored
     * confirmation dialogs.
     */
    final void clearVkCache() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MusicDatabase.getInstance().clearCachedTracks();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (!isUnavailable()) {
                    ToastUtils.showToast(R.string.successfully, getActivity());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same pattern as clearVkCache, for the stored cover images.
     */
    final void clearCoversCache() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MusicDatabase.getInstance().clearImages();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (!isUnavailable()) {
                    ToastUtils.showToast(R.string.successfully, getActivity());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        // The clicked row's id picks the action; ids with no case do nothing.
        switch (v.getId()) {
            case R.id.prefVkLogout:
                MainActivity activity = getMainActivity();
                // When logged in, the labels switch to the login wording before logout starts;
                // when logged out, the click opens the login screen instead.
                if (UserSession.getInstance().isLoggedIn()) {
                    vkLogoutPref.setTitle(getString(R.string.authorization));
                    vkLogoutPref.setSubTitle(getString(R.string.auth_subtitle));
                    activity.menuFragment.logout(activity);
                } else {
                    activity.menuFragment.openVkLogin();
                }
                break;
            case R.id.prefVkImport:
                // Two import sources: the VK cache directory and the app's own buffered tracks
                // folder.
                getMainActivity().importCache(AudioFileUtils.getVkCacheDir());
                break;
            case R.id.prefVkStellioImport:
                getMainActivity().importCache(new File(AudioFileUtils.getBufferedTracksDir(false)));
                break;
            case R.id.prefVkFolder: {
                // The request code (235 here; 835, 925 and 974 below) comes back with the chosen
                // path in onValueChanged and decides which key and row are updated.
                FoldersChooserDialog dlg = FoldersChooserDialog.newInstance(235, AudioFileUtils.getBufferedTracksDir(false), true);
                dlg.setOnFolderChosenListener(this);
                dlg.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            }
            case R.id.prefVkDeleteCache: {
                String whatItIs = "vkDeleteNoAsk";
                // When the flag stored under the dialog's key is true, clearing starts without
                // asking; otherwise only the dialog's confirm callback clears. The same key lets
                // onActivityCreated rebind that callback.
                boolean isShow = getPreferences(getActivity()).getBoolean(whatItIs, false);
                if (isShow) {
                    clearVkCache();
                } else {
                    SureDialog dlg = SureDialog.newInstance(whatItIs, getString(R.string.DeleteVkCache), 0);
                    dlg.setResultListener(new IndexConfirmListener() {
                        @Override
                        public void onIndexConfirmed(int index) {
                            clearVkCache();
                        }
                    });
                    dlg.show(getFragmentManager(), "SureDialog");
                }
                break;
            }
            case R.id.prefAlbumArtFolder: {
                FoldersChooserDialog dlg = FoldersChooserDialog.newInstance(835, AlbumArtTask.getAlbumArtFolder(false), true);
                dlg.setOnFolderChosenListener(this);
                dlg.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            }
            case R.id.prefCoversDeleteCache : {
                String whatItIs = "coversDeleteNoAsk";
                boolean isShow = getPreferences(getActivity()).getBoolean(whatItIs, false);
                if (isShow) {
                    clearCoversCache();
                } else {
                    SureDialog dlg = SureDialog.newInstance(whatItIs, getString(R.string.DeleteCoversCache), 0);
                    dlg.setResultListener(new IndexConfirmListener() {
                        @Override
                        public void onIndexConfirmed(int index) {
                            clearCoversCache();
                        }
                    });
                    dlg.show(getFragmentManager(), "SureDialog");
                }
                break;
            }
            case R.id.prefScanFolder: {
                FoldersChooserDialog dlg = FoldersChooserDialog.newInstance(925, getScanFolder(), false);
                dlg.setOnFolderChosenListener(this);
                dlg.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            }
            case R.id.prefDropDb:
                // Resetting tracks is refused while BackgroundTask reports it is running; a wait
                // message is shown instead.
                if (BackgroundTask.running) {
                    ToastUtils.showToast(R.string.please_wait, getActivity());
                } else {
                    PlaylistDatabase.getInstance().resetAllTracks();
                    ToastUtils.showToast(getString(R.string.successfully), getActivity());
                }
                break;
            //Расположение файлов на SDCARD
            case R.id.prefInitFolder: {
                FoldersChooserDialog dlg = FoldersChooserDialog.newInstance(974, AudioFileUtils.getBeginningFolder(false), false);
                dlg.setOnFolderChosenListener(this);
                dlg.show(getFragmentManager(), "FoldersChooserDialog");
                break;
            }
            case R.id.prefUseAverageColor:
                // Forwards the click to the checkbox row's own handler, then asks the playback
                // fragment to recompute its colors.
                useAverageColorPref.onClick(v);
                getMainActivity().playbackFragment.reloadColors();
                break;
            //Нажатие на контрол цвета
            case R.id.prefElementsColor:
                // The picker starts from the saved integer color, or the built-in default when
                // none is saved; its result arrives in onResult.
                ColorPickerDialog dlg = ColorPickerDialog.newInstance(getAppPreferences().getInt("intColor", -8618884));
                dlg.setOnColorSelectedListener(this);
                dlg.show(getFragmentManager(), "ColorPickerDialog");
                break;
            case R.id.prefOnSite: {
                SharedPreferences prefs = getPreferences(getActivity());
                // The query values default to "stellio" and "app" when no source or medium is
                // stored.
                String url = "http://player.example/buy/?utm_source=";
                url += prefs.getString("utm_source", "stellio");
                url += "&utm_medium=";
                url += prefs.getString("utm_medium", "app");
                startActivity(IntentUtils.getUrlIntent(url));
                break;
            }
            case R.id.prefShareApp: {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // With no app able to handle a plain-text send, startActivity would throw, so an
                // error toast is shown and the method returns.
                if (!IntentUtils.isIntentAvailable(getActivity(), emailIntent)) {
                    ToastUtils.showToast(R.string.error, getActivity());
                    return;
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.elvaza.Stellio");
                startActivity(emailIntent);
                break;
            }
            case R.id.prefEvaluateApp:
                startActivity(IntentUtils.getMarketIntent(getActivity(), "com.elvaza.Stellio"));
                break;
            case R.id.prefLicenses: {
                LicenseDialog myDlg = LicenseDialog.newInstance(1);
                myDlg.show(getFragmentManager(), "LicenseDialog");
                break;
            }
            case R.id.prefPolicy: {
                LicenseDialog myDlg = LicenseDialog.newInstance(2);
                myDlg.show(getFragmentManager(), "LicenseDialog");
                break;
            }
            case R.id.prefContact: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // message/rfc822 is the MIME type for mail messages, so the chooser offers mail
                // apps.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@player.example"});
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(),getString(R.string.fnct_not_available),Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.prefKey:
                BoundKeyDialog boundKeyDialog = BoundKeyDialog.newInstance(true);
                // Shown through the activity's support fragment manager, unlike the other dialogs
                // here, which use getFragmentManager().
                boundKeyDialog.show(getActivity().getSupportFragmentManager(), "BoundKeyDialog");
                break;
        }
    }

    @Override
    public void resetVkStatus() {
        // Puts the row in its logged-in form with the unknown placeholder until setVkStatus
        // supplies text.
        vkLogoutPref.setTitle(getString(R.string.vk_logout));
        vkLogoutPref.setSubTitle(getString(R.string.unknown));
    }

    @Override
    public void setVkStatus(String status) {
        vkLogoutPref.setSubTitle(status);
    }

    @Override
    public void onValueChanged(String value, int code) {
        if (code == 974) {
            getPreferences(getActivity()).edit().putString("beginningfolder", value).commit();
            initFolderPref.setSubTitle(value);
        } else if (code == 835) {
            getPreferences(getActivity()).edit().putString("folderalbumart", value).commit();
            albumArtFolderPref.setSubTitle(value);
        } else if (code == 235) {
            getPreferences(getActivity()).edit().putString("foldertracks", value).commit();
            vkFolderPref.setSubTitle(value);
        } else if (code == 925) {
            getPreferences(getActivity()).edit().putString("scanfolder", value).commit();
            scanFolderPref.setSubTitle(value);
            getPreferences(getActivity()).edit().putLong("oldscantime", 0).commit(); //Запускаем сканирование заново
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        switch (v.getId()) {
            case R.id.prefLicenses:
                // After two long presses, switch to the test ad endpoint and open the purchase dialog
                if (licenseClickCount >= 2) {
                    AdApi.adUrl = AdApi.adTestUrl;
                    PurchaseDialog purchaseDialog = PurchaseDialog.newInstance(false, null);
                    purchaseDialog.show(getFragmentManager(), "PurchaseDialog");
                } else {
                    licenseClickCount++;
                }
                break;
            case R.id.prefPolicy:
                startActivity(new Intent(getActivity(), LiveSpec.class));
                break;
            case R.id.prefKey:
                // Traced from 0: the first long press only raises the counter to 1. The second
                // shows the stored code and raises it to 2. The third and every later one clears
                // "promo" and "code" without counting further.
                if (keyClickCount == 1) {
                    CpaCompletedDialog cpaDialog = CpaCompletedDialog.newInstance(new SecurePreferences(getActivity()).getString("code"));
                    cpaDialog.show(getFragmentManager(), "CpaCompletedDialog");
                    keyClickCount++;
                } else if (keyClickCount == 2) { //Allows to remove the paid status
                    SecurePreferences sp = new SecurePreferences(getActivity());
                    sp.put("promo", "no");
                    sp.put("code", "");
                    keyPref.setSubTitle("No key!");
                } else {
                    keyClickCount++;
                }
                break;
        }
        return true;
    }

    @Override
    public void onResult(int code, String colorString) {
        elementsColorPref.setSubTitle(colorString);
        SharedPreferences sp = getAppPreferences();
        if (sp.getBoolean("averagecolor", true)) {
            useAverageColorPref.onClick(useAverageColorPref);
        }
        sp.edit().putString("stringColor", colorString).putInt("intColor", code).commit();
        getMainActivity().playbackFragment.reloadColors();
    }
}
