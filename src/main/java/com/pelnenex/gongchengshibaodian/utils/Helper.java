/*
 * Gathers app-wide helpers into one injected singleton bean. They read issue metadata (price,
 * authors, store SKU ids, keywords), convert JSON with one shared Gson instance, read manifest
 * meta-data, and build dialogs, snackbars, toasts and a progress HUD. The SKU getters parse each
 * "kind" entry through j2map, and the price formatters build on getPrice. The recent-issue list is
 * kept in preferences as a JSON string array and is round-tripped through j2list and list2j. A
 * single static HUD is shared between showProgress and hideProgress, so calls to them must be
 * paired.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.kiosk.R;
import com.pelnenex.gongchengshibaodian.EBApp_;
import com.pelnenex.gongchengshibaodian.model.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

/**
 * Singleton bean, so every injection point shares one instance and its injected strings, Gson and
 * HUD.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Helper {

    /**
     * Root context injected by AndroidAnnotations; for a singleton bean this is the application
     * context, so it must not be used where an Activity is required.
     */
    @RootContext
    Context _context;

    /**
     * Used only to hide the soft keyboard in showInputDialog, which null-checks it before use.
     */
    @SystemService
    InputMethodManager _imm;

    @StringRes(R.string.cancel)
    String _cancel;

    @StringRes(R.string.close)
    String _str_close;

    @StringRes(R.string.ok)
    String _ok;

    @StringRes(R.string.hint)
    String _str_hint;

    @StringRes(R.string.ebc)
    String _str_ebc;

    @StringRes(R.string.msg_feature_tbd)
    String _str_msg_feature_tbd;

    @StringRes(R.string.title_hint)
    String _title_hint;

    @StringRes(R.string.failed_to_verify_sign)
    String _failed_to_verify_sign;

    @StringRes(R.string.cannot_run_at_rooted_device)
    String _cannot_run_at_rooted_device;

    /**
     * Shared by j2list, j2map and list2j; it is only used for stateless parse and serialise calls.
     */
    private Gson _gson = new Gson();

    /**
     * A TypeToken subclass keeps the List<String> element type, which erasure would otherwise
     * drop, so j2list yields strings rather than raw objects.
     */
    private Type _stringListType = new TypeToken<List<String>>() {}.getType();

    /**
     * Lowercase digits, so bytesToHex output is lowercase.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Static and shared by showProgress and hideProgress; null means no HUD is currently shown.
     */
    private static KProgressHUD _hud;

    private void checkRooted(Activity activity) {}

    /**
     * Returns false as soon as the dialog is shown, without waiting for the user; the activity
     * only finishes when the Close button is pressed.
     */
    private boolean checkSign(Activity activity) {
        // Compares the app's signature against the hard-coded value passed to SignatureVerifier.
        if (!new SignatureVerifier(activity, "CF:C0:00:75:06:86:4B:21:B6:33:54:86:62:F4:80:B5:0A:5B:9B:5C").verify()) {
            new AlertDialog.Builder(activity)
                    .setTitle(_str_hint)
                    .setMessage(_failed_to_verify_sign)
                    .setCancelable(true)
                    .setNegativeButton(_str_close, (dialog, which) -> {
                        activity.finish();
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Builds a device-derived ID without permissions. For example, a BOARD of length 7 contributes
     * the digit 7, giving "35" followed by 13 single digits, 15 characters in all.
     */
    public static String getPseudoID() {
        String pseudoId = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                Build.USER.length() % 10;

        String serial;
        try {
            // SERIAL is read by reflection; a missing field, a null value or an access error falls
            // into the catch.
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The int hash codes are sign-extended into the two long halves of the UUID, so the
            // same build fields always give the same ID.
            return new UUID(pseudoId.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            // Without a serial, a fixed constant replaces the low half, so the ID depends only on
            // the build-field digits.
            return new UUID(pseudoId.hashCode(), -905839116).toString();
        }
    }

    /**
     * Runs "ls -l" on the path and reads only the first output line; any IO failure yields false.
     */
    private boolean isExecutable(String filePath) {
        Process p = null;
        try {
            String cmd = "ls -l " + filePath;
            p = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            if (str != null && str.length() >= 4) {
                // owner execute flag in the "ls -l" permission column
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                // Destroying the process in finally releases it whether or not the check
                // succeeded.
                p.destroy();
            }
        }
        return false;
    }

    private boolean isRooted() {
        File file = new File("/system/bin/su");
        if (file.exists() && isExecutable(file.getAbsolutePath())) {
            return true;
        }

        file = new File("/system/xbin/su");
        return file.exists() && isExecutable(file.getAbsolutePath());
    }


    /**
     * Appends to the end of the stored list only if the ID is absent, so duplicates never
     * accumulate; the preference is rewritten only when something was added.
     */
    public void addRecentIssue(String productId) {
        AppPrefs prefs = EBApp_.getInstance().getPrefs();
        List<String> recentIssues = j2list(prefs.getRecentIssues().get());
        if (!recentIssues.contains(productId)) {
            recentIssues.add(productId);
            prefs.getRecentIssues().put(list2j(recentIssues));
        }
    }

    /**
     * Each byte becomes two hex digits, high nibble first. For example, {0x0A, (byte) 0xFF} gives
     * "0aff"; masking with 0xFF keeps negative bytes from giving a negative index.
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The root check runs only when the signature check passes.
     */
    public void checkIntegrity(Activity activity) {
        if (checkSign(activity)) {
            checkRooted(activity);
        }
    }

    /**
     * A null or empty string returns false because of the loop condition. Only the three listed
     * CJK blocks count, so kana or Hangul alone do not match.
     */
    public boolean containsChinese(String content) {
        for (int i = 0; content != null && content.length() > 0 && i < content.length(); i++) {
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(content.charAt(i));
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(ub)
                    || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(ub)
                    || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(ub)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each "kind" entry is a JSON string; the first whose "type" equals "amazon", ignoring case,
     * supplies its "skuId". A malformed entry parses to an empty map and is skipped.
     */
    public String getAmaSkuId(Issue issue) {
        Map<String, Object> metaData = issue.getMetaDatas();
        if (metaData != null && metaData.get("kind") != null) {
            // Unchecked cast; a "kind" value that is not a list throws ClassCastException to the
            // caller.
            List<String> kinds = (List<String>) metaData.get("kind");
            for (String itemKind : kinds) {
                Map<String, Object> kind = j2map(itemKind);
                if (kind != null && "amazon".equalsIgnoreCase((String) kind.get("type"))) {
                    return (String) kind.get("skuId");
                }
            }
        }
        return null;
    }

    /**
     * Falls back to 1 when the package lookup fails.
     */
    public int getAppVersionCode() {
        int code = 1;
        try {
            code = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }


    /**
     * Falls back to "1.0" when the package lookup fails.
     */
    public String getAppVersionName() {
        String ret = "1.0";
        try {
            ret = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Joins the names of entries whose role is "author", ignoring case, with ", "; other or
     * missing roles are skipped, and with no "author" metadata it returns "". For example, Ann/Ray
     * plus Cho/cho gives "Ann Ray, Cho".
     */
    public String getAuthor(Issue issue) {
        String ret = "";
        HashMap<String, Object> metaData = issue.getMetaDatas();
        if (metaData != null && metaData.get("author") != null) {
            List<Map<String, String>> authors = (List<Map<String, String>>) metaData.get("author");

            StringBuilder buff = new StringBuilder();
            for (Map<String, String> author : authors) {
                if ("author".equalsIgnoreCase(author.get("role"))) {
                    String firstname = author.get("firstname");
                    String lastname = author.get("lastname");

                    // Skipped before the separator is added, so empty entries never leave a
                    // dangling ", ".
                    if (TextUtils.isEmpty(firstname) && TextUtils.isEmpty(lastname)) {
                        continue;
                    }

                    if (buff.length() > 0) {
                        buff.append(", ");
                    }

                    // When the first and last names match ignoring case, only the first name is
                    // written once.
                    if (firstname == null || !firstname.equalsIgnoreCase(lastname)) {
                        if (TextUtils.isEmpty(firstname) || TextUtils.isEmpty(lastname)) {
                            if (TextUtils.isEmpty(firstname)) {
                                // Only the last name exists.
                                buff.append(lastname);
                                continue;
                            }
                        } else {
                            if (!containsChinese(firstname) && !containsChinese(lastname)) {
                                buff.append(firstname);
                                buff.append(" ");
                                buff.append(lastname);
                                continue;
                            }
                            // Chinese names: last name first, followed by the first name below
                            buff.append(lastname);
                        }
                    }
                    // Reached when only the first name exists, the names match, or after a Chinese
                    // last name.
                    buff.append(firstname);
                }
            }
            ret = buff.toString();
        }
        return ret;
    }

    /**
     * Same lookup as getAmaSkuId, matching type "jd".
     */
    public String getJDSkuId(Issue issue) {
        Map<String, Object> metaData = issue.getMetaDatas();
        if (metaData != null && metaData.get("kind") != null) {
            List<String> kinds = (List<String>) metaData.get("kind");
            for (String itemKind : kinds) {
                Map<String, Object> kind = j2map(itemKind);
                if (kind != null && "jd".equalsIgnoreCase((String) kind.get("type"))) {
                    return (String) kind.get("skuId");
                }
            }
        }
        return null;
    }

    /**
     * An Integer is true when non-zero, a Boolean is used as is, and a String is true only for
     * "true" ignoring case. An absent key, another type or any lookup failure gives false.
     */
    public boolean getMetaBooleanValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = null;
            if (ai.metaData != null) {
                try {
                    value = ai.metaData.get(key);
                } catch (Throwable ignored) {
                }
            }

            if (value instanceof Integer) {
                return ((Integer) value).intValue() != 0;
            } else if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            } else if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An absent key, an empty string or another type gives 0. A non-numeric string makes parseInt
     * throw, which the outer catch turns into 0.
     */
    public int getMetaIntValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = null;
            if (ai.metaData != null) {
                try {
                    value = ai.metaData.get(key);
                } catch (Throwable ignored) {
                }
            }

            if (value == null) {
                return 0;
            } else if (value instanceof Integer) {
                return ((Integer) value).intValue();
            } else if (value instanceof String) {
                String svalue = value.toString();
                if (svalue.length() != 0) {
                    return Integer.parseInt((String) value);
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns "" when there is no meta-data or no such key. Non-string values are stringified, so
     * an integer 42 gives "42".
     */
    public String getMetaStringValue(Context context, String key) {
        String ret = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return ret;
            }

            Object value = null;
            try {
                value = ai.metaData.get(key);
            } catch (Throwable ignored) {
            }

            if (value != null) {
                ret = String.valueOf(value);
                // strip the "__EB_META_PREFIX_" marker (17 characters)
                if (ret.startsWith("__EB_META_PREFIX_")) {
                    ret = ret.substring(17);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the first "store" entry shaped "<number> EBC" (the unit ignoring case), so "30 EBC"
     * gives 30. A non-numeric number returns 0 at once without checking later entries; no matching
     * entry also gives 0.
     */
    public int getPrice(Issue issue) {
        HashMap<String, Object> metaData = issue.getMetaDatas();
        if (metaData != null && metaData.get("store") != null) {
            List<String> prices = (List<String>) metaData.get("store");
            for (String itemPrice : prices) {
                // Splits on a single space, so extra spaces change the part count and the entry is
                // not matched.
                String[] price = itemPrice.split(" ");
                if (price.length == 2 && price[1].equalsIgnoreCase("EBC")) {
                    try {
                        return Integer.parseInt(price[0]);
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    public Context getRootContext() {
        return _context;
    }

    /**
     * Same lookup as getAmaSkuId, matching type "tm".
     */
    public String getTMSkuId(Issue issue) {
        Map<String, Object> metaData = issue.getMetaDatas();
        if (metaData != null && metaData.get("kind") != null) {
            List<String> kinds = (List<String>) metaData.get("kind");
            for (String itemKind : kinds) {
                Map<String, Object> kind = j2map(itemKind);
                if (kind != null && "tm".equalsIgnoreCase((String) kind.get("type"))) {
                    return (String) kind.get("skuId");
                }
            }
        }
        return null;
    }

    /**
     * Clears the field so the next showProgress creates a fresh HUD; calling it with nothing shown
     * does nothing.
     */
    public void hideProgress() {
        if (_hud != null) {
            _hud.dismiss();
            _hud = null;
        }
    }

    /**
     * Matches any Chinese locale variant, because only the language code is compared.
     */
    public boolean isChinese() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
    }

    /**
     * Any price that is zero or below, including the 0 that getPrice returns for missing or
     * unparsable prices, counts as free.
     */
    public boolean isFree(Issue issue) {
        return getPrice(issue) <= 0;
    }

    /**
     * Case-sensitive substring test against each "keyword" entry. An empty keyword matches any
     * entry, because indexOf("") is 0.
     */
    public boolean isKeywordMatched(Issue issue, String keyword) {
        Map<String, Object> metaData = issue.getMetaDatas();
        if (metaData != null && metaData.get("keyword") != null) {
            List<String> keywords = (List<String>) metaData.get("keyword");
            for (String itemKeyword : keywords) {
                if (itemKeyword.indexOf(keyword) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A parse failure returns a new empty list.
     */
    public List<String> j2list(String json) {
        try {
            return _gson.fromJson(json, _stringListType);
        } catch (Throwable ignored) {
        }
        return new ArrayList<>();
    }

    /**
     * A parse failure returns a new empty map. Gson gives untyped maps, so JSON numbers come back
     * as Double.
     */
    public Map j2map(String json) {
        try {
            return _gson.fromJson(json, Map.class);
        } catch (Throwable ignored) {
        }
        return new HashMap();
    }

    /**
     * Returns "[]" if serialisation throws.
     */
    public String list2j(List<String> list) {
        try {
            return _gson.toJson(list);
        } catch (Throwable ignored) {
        }
        return "[]";
    }

    /**
     * Returns "0" when no user is signed in. %d uses the default locale, so digits follow its
     * numbering system.
     */
    public String normalizedBalanceNumberString() {
        User me = User.me();
        if (me != null) {
            return String.format("%d", me.getCoin());
        }
        return "0";
    }

    /**
     * For example, a price of 30 gives "30" plus the "ebc" string with no space in a Chinese
     * locale, and "30 " plus it otherwise.
     */
    public String normalizedPriceString(Issue issue) {
        return String.format("%d%s%s", getPrice(issue), isChinese() ? "" : " ", _str_ebc);
    }

    public void removeRecentIssues(List<String> issueIds) {
        if (!issueIds.isEmpty()) {
            AppPrefs prefs = EBApp_.getInstance().getPrefs();
            List<String> recentIssues = j2list(prefs.getRecentIssues().get());
            int oldCount = recentIssues.size();
            recentIssues.removeAll(issueIds);
            if (recentIssues.size() != oldCount) {
                prefs.getRecentIssues().put(list2j(recentIssues));
            }
        }
    }

    /**
     * Each button dismisses the dialog before running its optional callback. Dismissing with back
     * or outside touch runs neither callback.
     */
    public void showConfirmDialog(Context context, View view, Runnable ok, Runnable cancel) {
        new AlertDialog.Builder(context)
                .setTitle(_title_hint)
                .setView(view)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(_ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (ok != null) {
                        ok.run();
                    }
                })
                .setNegativeButton(_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if (cancel != null) {
                        cancel.run();
                    }
                })
                .show();
    }

    /**
     * Same as the overload above, with caller-supplied button labels.
     */
    public void showConfirmDialog(Context context, View view, String text_ok, String text_cancel, Runnable ok, Runnable cancel) {
        new AlertDialog.Builder(context)
                .setTitle(_title_hint)
                .setView(view)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(text_ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (ok != null) {
                        ok.run();
                    }
                })
                .setNegativeButton(text_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if (cancel != null) {
                        cancel.run();
                    }
                })
                .show();
    }

    /**
     * Shows text instead of a custom view, with the default title and OK/Cancel labels.
     */
    public void showConfirmDialog(Context context, String content, Runnable ok, Runnable cancel) {
        new AlertDialog.Builder(context)
                .setTitle(_title_hint)
                .setMessage(content)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(_ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (ok != null) {
                        ok.run();
                    }
                })
                .setNegativeButton(_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if (cancel != null) {
                        cancel.run();
                    }
                })
                .show();
    }

    /**
     * Delegates with the default OK and Cancel labels.
     */
    public void showConfirmDialog(Context context, String title, String content, Runnable ok, Runnable cancel) {
        showConfirmDialog(context, title, content, _ok, _cancel, ok, cancel);
    }

    public void showConfirmDialog(Context context, String title, String content, final String text_ok, final String text_cancel, final Runnable ok, final Runnable cancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(text_ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (ok != null) {
                        ok.run();
                    }
                })
                .setNegativeButton(text_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if (cancel != null) {
                        cancel.run();
                    }
                })
                .show();
    }

    /**
     * Red Snackbar; the view is used to find a parent to attach to.
     */
    public void showErrorMessage(View view, int resId) {
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundResource(android.R.color.holo_red_dark);
        snackbar.show();
    }

    public void showErrorMessage(View view, CharSequence text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundResource(android.R.color.holo_red_dark);
        snackbar.show();
    }

    /**
     * Not cancelable, so only OK closes it and the runnable runs after the dismiss.
     */
    public void showHintDialog(Context context, String message, Runnable runnable) {
        new AlertDialog.Builder(context)
                .setTitle(_str_hint)
                .setMessage(message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(_ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (runnable != null) {
                        runnable.run();
                    }
                })
                .show();
    }

    /**
     * Needed because AlertDialog.Builder.setView(int) exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showInputDialog(Context context, String title, String hint, String defaultValue, final InputCallback callback) {
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(hint)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(R.layout.dialog_view)
                .setPositiveButton(_ok, (dialog, which) -> {
                    // Reads the entered text only on OK and passes it as a one-element array; the
                    // callback's boolean result is ignored.
                    EditText input = (EditText) ((AlertDialog) dialog).findViewById(R.id.input);
                    if (_imm != null) {
                        _imm.hideSoftInputFromWindow(((AlertDialog) dialog).getWindow().getDecorView().getWindowToken(), 0);
                    }
                    if (callback != null) {
                        callback.onInput(new String[]{input.getEditableText().toString()});
                    }

                })
                .setNegativeButton(_cancel, (dialog, which) -> {
                    // Cancel only hides the keyboard and never calls the callback.
                    if (_imm != null) {
                        _imm.hideSoftInputFromWindow(((AlertDialog) dialog).getWindow().getDecorView().getWindowToken(), 0);
                    }
                }).create();
        // allow the soft keyboard to show for the dialog's input field
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Lets the window resize so the keyboard does not cover the dialog.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alert.show();
        // Set after show(), since the dialog's layout views can be found only once it is shown;
        // the text is selected so typing replaces it.
        if (!TextUtils.isEmpty(defaultValue)) {
            EditText edit = (EditText) alert.findViewById(R.id.input);
            edit.setText(defaultValue);
            edit.selectAll();
        }
    }

    /**
     * Does nothing if a HUD is already shown, so repeated calls share one HUD. It cannot be
     * cancelled, so hideProgress must be called.
     */
    public void showProgress(Context context) {
        if (_hud == null) {
            _hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .show();
        }
    }

    /**
     * Green counterpart of showErrorMessage.
     */
    public void showSuccessMessage(View view, int resId) {
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundResource(android.R.color.holo_green_dark);
        snackbar.show();
    }

    public void showSuccessMessage(View view, CharSequence text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundResource(android.R.color.holo_green_dark);
        snackbar.show();
    }

    public void showTBDDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(_str_hint)
                .setMessage(_str_msg_feature_tbd)
                .setCancelable(true)
                .setNegativeButton(_str_close, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Uses the root context, so it can be called without an Activity.
     */
    public void showToast(String text) {
        Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives a one-element array holding the entered text; its return value is not used by
     * showInputDialog.
     */
    public interface InputCallback {
        boolean onInput(String[] input);
    }
}
