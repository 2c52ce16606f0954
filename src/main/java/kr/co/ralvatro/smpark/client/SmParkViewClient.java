/*
 * Configures a WebView for a fixed list of default pages and a home page, and routes its events to
 * MainActivity. The constructor applies settings and installs itself and an inner WebChromeClient,
 * so one instance fully wires a view. mCtx must be a MainActivity, because page start, finish,
 * error and bridge messages are all cast to it. Navigation helpers load a default URL or the home
 * page, and goBackView decides whether back moves within the WebView. Page script can call an
 * object named androidjs, whose messages are reposted to mHandler before they reach the activity.
 */
package kr.co.ralvatro.smpark.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.ralvatro.smpark.R;
import kr.co.ralvatro.smpark.activity.MainActivity;
import kr.co.ralvatro.smpark.utils.DevLog;

public class SmParkViewClient extends WebViewClient {

    private final String TAG = "SmParkViewClient";

    /**
     * Start URLs addressed by index; getDefaultUrl and both loadDefaultUrl paths throw
     * ArrayIndexOutOfBoundsException for an index outside 0 to 1.
     */
    private final String[] mDefaultUrl = {
            "http://blog.example/blog_owner",
            "http://m.blog.example/PostList.nhn?blogId=blog_owner"
    };

    private final String mHomePage = "http://www.homepage.example/mobile/index.php";

    private WebView mWV; // WebView 객체
    private Context mCtx; // Activity 의 Context

    /**
     * Bound to the Looper of the thread that constructs this client; bridge calls arrive on a
     * WebView background thread and are reposted here.
     */
    private Handler mHandler = new Handler();

    /**
     * Any Context other than a MainActivity fails with ClassCastException at the first page
     * callback.
     */
    public SmParkViewClient(Context context, WebView wv) {
        super();
        mCtx = context;
        mWV = wv;
        initWebClient();
    }

    public final String getDefaultUrl(int num) {
        return mDefaultUrl[num];
    }

    /**
     * Matches by substring, unlike isDefaultUrl, which needs exact equality. So the second default
     * URL followed by "&currentPage=2" still returns 1, while isDefaultUrl returns false for it.
     * Null or unmatched input returns -1.
     */
    public int getDefaultUrlToIndex(String url) {
        if (null != url) {
            for (int i = 0; i < mDefaultUrl.length; i++) {
                if (url.contains(mDefaultUrl[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void initWebClient() {
        WebSettings webSettings = mWV.getSettings();
        webSettings.setJavaScriptEnabled(true); // Activity 의 JavaScript 허용.
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true); // Wide Viewport 사용.
        webSettings.setBuiltInZoomControls(false); // Zoom Control 사용 안함.
        webSettings.setLoadsImagesAutomatically(true); // 이미지 자동 로드.

        mWV.setVerticalScrollBarEnabled(false); // Vertical Scrollbar 사용 하지 않음.

        // JavaScript 인터페이스 등록.
        mWV.addJavascriptInterface(new AndroidJsBridge(), "androidjs");

        // Installing itself here is what sends page start, finish, error and link events to the
        // overrides below.
        mWV.setWebViewClient(this); // WebViewClient 지정
        mWV.setWebChromeClient(new SmParkWebChromeClient());
    }

    public boolean isDefaultUrl(String url) {
        boolean isFlag = false;
        if (null != url) {
            for (String defUrl : mDefaultUrl) {
                if (url.equals(defUrl)) {
                    isFlag = true;
                    DevLog.v(TAG, "isDefaultUrl Url = " + url + " is default url");
                    break;
                }
            }
        }
        return isFlag;
    }

    /**
     * Returns true only when it handled back. At an exact default URL it does nothing. On the home
     * page it reloads default index 0 instead of walking history. Elsewhere it goes back only if
     * history exists. A false result leaves the back press to the caller.
     */
    public boolean goBackView() {
        boolean isGoBack = false;
        if (null != mWV) {
            if (!(isDefaultUrl(mWV.getUrl()))) {
                if (mHomePage.equals(mWV.getUrl())) {
                    loadDefaultUrl(0);
                    isGoBack = true;
                } else if (mWV.canGoBack()) {
                    mWV.goBack();
                    isGoBack = true;
                }
            }
        }
        return isGoBack;
    }

    /**
     * 디폴트 Url 세팅.
     * @param index mDefaultUrl index
     */
    public void loadDefaultUrl(int index) {
        String url = mDefaultUrl[index];
        DevLog.v(TAG, "WebView Url >> " + url);

        // History is cleared first, so back navigation cannot return to pages from before this
        // reset.
        mWV.clearHistory();
        mWV.loadUrl(url);
        mWV.requestFocus();
    }

    /**
     * 홈페이지 세팅.
     */
    public void loadHomePage() {
        String url = mHomePage;
        DevLog.v(TAG, "WebView Url >> " + url);

        // History is kept here; from this page goBackView sends the user to the first default URL
        // rather than back through history.
        mWV.loadUrl(url);
        mWV.requestFocus();
    }

    /**
     * Url 링크 세팅.
     */
    public void loadDefaultUrl(String link) {
        // The link is appended to the first default URL with no separator added, so "/123" yields
        // that URL immediately followed by "/123".
        String url = mDefaultUrl[0] + link;
        DevLog.v(TAG, "WebView Link Url >> " + url);

        mWV.clearHistory();
        mWV.loadUrl(url);
        mWV.requestFocus();
    }

    /**
     * Url 링크 세팅.
     */
    public void loadDefaultEvtUrl(String link) {
        // Unlike the other loaders, the argument is used unchanged as the full URL.
        String url = link;
        DevLog.v(TAG, "WebView Link Url >> " + url);

        mWV.clearHistory();
        mWV.loadUrl(url);
        mWV.requestFocus();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (null != view) {
            DevLog.v(TAG, "##### onPageFinished view Url = " + view.getUrl() + ", url = " + url);
        }
        ((MainActivity) mCtx).pageEnd(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (null != view) {
            DevLog.v(TAG, "##### onPageStarted webView Url = " + view.getUrl() + " , url = " + url);
        }
        ((MainActivity) mCtx).pageStart(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (null != view) {
            DevLog.v(TAG, "#####  errorCode = " + errorCode + " , description = "
                    + description + " , failingUrl = " + failingUrl);
        }

        // An errorCode equal to 503 is dropped: neither MainActivity.pageError nor the superclass
        // handler runs for it.
        if (errorCode != 503) {
            ((MainActivity) mCtx).pageError(view, errorCode, description, failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Always returns true, so the WebView never navigates on its own. Dial and mail links go to
     * other apps. An intent link opens its app, or the store page if the app is missing.
     * Everything else is loaded explicitly through view.loadUrl.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        DevLog.v(TAG, "##### shouldOverrideUrlLoading....");

        if (null != view) {
            DevLog.v(TAG, "##### shouldOverrideUrlLoading view Url = " + view.getUrl() + " , url = " + url);
        }

        if (url.startsWith("tel:")) { // 전화번호
            Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mCtx.startActivity(call);
        } else if (url.startsWith("mailto:")) { // 이메일
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mCtx.startActivity(mail);
        } else {
            if (url.startsWith("intent://")) { // 모바일 앱
                try {
                    // Adding BROWSABLE and clearing component and selector limit the parsed intent
                    // to activities that accept browsable links.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Used only to test whether the target package is installed; a null result
                    // sends the user to the store listing instead.
                    Intent existPackage = mCtx.getPackageManager().getLaunchIntentForPackage(intent.getPackage());

                    if (existPackage != null) { // 해당 앱이 설치된 경우 실행
                        mCtx.startActivity(intent);
                        return true;
                    } else { // 해당 앱이 설치되어 있지 않은 경우 마켓으로 이동
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id="+intent.getPackage()));
                        mCtx.startActivity(marketIntent);
                        return true;
                    }
                } catch (Exception e) {
                    // A parse or launch failure falls through to loading the intent URL in the
                    // WebView.
                    e.printStackTrace();
                }
            }

            view.loadUrl(url);
        }

        return true;
    }

    private class SmParkWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // The page's request waits until a button is pressed. The false retain flag means the
            // answer is not remembered, so the prompt repeats for that origin.
            new AlertDialog.Builder(mCtx)
                    .setTitle(R.string.confirmation)
                    .setMessage(mCtx.getString(R.string.geolocation_prompt, origin))
                    .setPositiveButton(R.string.confirmation, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, true, false);
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                    .create().show();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // The alert is confirmed at once so page script does not wait, and its text is shown
            // as a toast instead.
            result.confirm();  //alert 더 이상 동작 안함
            Toast.makeText(mCtx, message, Toast.LENGTH_SHORT).show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            // Returning true keeps the script's confirm pending until a dialog button confirms or
            // cancels it.
            new AlertDialog.Builder(mCtx)
                    .setTitle(R.string.confirmation)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirmation, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .create().show();
            return true;
        }
    }

    /**
     * File counter used by print; it is incremented before use, so the first file is aa1.html.
     */
    public int page = 0;

    /**
     * Its JavascriptInterface methods are callable from page script as androidjs methods and run
     * off the UI thread, which is why calls to the activity go through mHandler.
     */
    private class AndroidJsBridge {
        @JavascriptInterface
        public void sendMessage(final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mCtx).sendMessage(message);
                }

            });
        }

        @JavascriptInterface
        public void sendMessage(final String message, final int index) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mCtx).sendMessage(message, index);
                }

            });
        }

        @JavascriptInterface
        public void setDevice(final String type) {
            DevLog.v(TAG, "setDevice : " + type);
        }

        /**
         * Logs the markup, then hands the file write to a new thread so the bridge call returns
         * without waiting on storage.
         */
        @JavascriptInterface
        public void processHTML(final String html) {
            DevLog.v(TAG, "html : " + html);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    print(html);

                    CharSequence ReStr = Html.fromHtml(html);
                    String plainText = ReStr.toString();
                }
            });
            thread.start();
        }

        /**
         * Synchronized on the bridge object, so concurrent calls each take a distinct page number.
         * Writes the data's bytes in the platform default charset to aa<page>.html at the external
         * storage root. A file that already exists under that name is appended to. Failures are
         * only logged.
         */
        public synchronized void print(String data) {
            DevLog.v(TAG, "print(String data)....");
            FileOutputStream fos = null;
            String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
            page++;
            try{
                File file = new File(SDCARD_PATH + "/" + "aa" + page + ".html");

                if(file.exists()){
                    fos = new FileOutputStream(file, true);
                }else{
                    fos = new FileOutputStream(file);
                }
                fos.write(data.getBytes());
            }catch(Exception ef) {
                DevLog.e(TAG, "print exception " + ef.getMessage());
            }finally {
                try { if (fos != null) fos.close(); } catch (Exception ec) { }
            }
        }
    }
}
