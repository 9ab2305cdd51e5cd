/*
 * Posts one map of form fields, plus up to six image files read from disk, as a multipart request,
 * and turns the XML reply into a flat map for a listener. The listener's pre-execute hook runs
 * first. doInBackground then calls postData, which builds the body and sends it to the URL stored
 * under the "http" key. postData hands the reply text to onXMLProcess, which sets up a pull parser
 * for parseXMLAndStoreIt. The resulting map, or null after a network or file error, goes to the
 * listener's post-execute hook, and each postData call creates and closes its own client.
 */
package com.seldatix.util;

import android.os.AsyncTask;

import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.client.ClientProtocolException;
import com.belladati.httpclientandroidlib.client.HttpClient;
import com.belladati.httpclientandroidlib.client.methods.HttpPost;
import com.belladati.httpclientandroidlib.client.utils.HttpClientUtils;
import com.belladati.httpclientandroidlib.conn.ClientConnectionManager;
import com.belladati.httpclientandroidlib.conn.scheme.Scheme;
import com.belladati.httpclientandroidlib.conn.scheme.SchemeRegistry;
import com.belladati.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import com.belladati.httpclientandroidlib.entity.ContentType;
import com.belladati.httpclientandroidlib.entity.mime.HttpMultipartMode;
import com.belladati.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import com.belladati.httpclientandroidlib.impl.client.DefaultHttpClient;
import com.belladati.httpclientandroidlib.impl.client.HttpClients;
import com.belladati.httpclientandroidlib.impl.conn.BasicClientConnectionManager;
import com.belladati.httpclientandroidlib.util.EntityUtils;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MultipartHttpAsyncTask extends AsyncTask<HashMap<String, String>, String, HashMap<String, String>>{

    private String TAG = "MultipartHttpAsyncTask";
    private OnHttpAsyncTaskListener onHttpAsyncTaskListener;
    /**
     * Parallel to PROFILE_IMG_BODY: a request key at index i holds a local file path, and that
     * file's bytes are sent under the part name at the same index, e.g. the path in "mbrPicFlNm3"
     * goes out as part "mbrPicFl3".
     */
    private final String[] PROFILE_IMG = {"mbrPicFlNm1", "mbrPicFlNm2", "mbrPicFlNm3", "mbrPicFlNm4", "mbrPicFlNm5", "mbrPicFlNm6"};
    private final String[] PROFILE_IMG_BODY = {"mbrPicFl1", "mbrPicFl2", "mbrPicFl3", "mbrPicFl4", "mbrPicFl5", "mbrPicFl6"};

    /**
     * The listener must be non-null, since both the pre- and post-execute hooks call it without a
     * check.
     */
    public MultipartHttpAsyncTask(OnHttpAsyncTaskListener onHttpAsyncTaskListener) {
        this.onHttpAsyncTaskListener = onHttpAsyncTaskListener;
    }

    /**
     * Runs on the main thread before doInBackground starts, so the listener can prepare its UI.
     */
    @Override
    protected void onPreExecute() {
        this.onHttpAsyncTaskListener.onHttpAsyncTaskPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // 중간 결과를 메인쓰레드에 전달하는 method
    }

    /**
     * A network, IO or parse failure reaches the listener as a null result.
     */
    @Override
    protected void onPostExecute(HashMap<String, String> result) {
        // Runs on the main thread with whatever doInBackground returned, so the listener must
        // handle null and also a map lacking keys the reply did not contain.
        onHttpAsyncTaskListener.onHttpAsyncTaskPostExecute(result);
    }

    @Override
    protected HashMap<String, String> doInBackground(HashMap<String, String>... params) {
        // Only the first map is used and any further maps are ignored; executing with no map fails
        // with an index error before any request is built.
        return postData(params[0]);
    }

    /**
     * Builds and sends the request, returning the parsed reply map, or null when a
     * ClientProtocolException or IOException occurs, including one from a missing or unreadable
     * image file.
     */
    private HashMap<String, String> postData(HashMap<String, String> param) {
        // A fresh client serves this call only; the finally block below closes it on every path
        // out of the try.
        HttpClient httpclient = getHttpClient();

        // Create a new HttpClient and Post Header
        HttpPost httppost = new HttpPost(param.get("http"));

        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Browser-compatible mode writes only Content-Disposition and Content-Type headers for
            // each part, the layout ordinary form posts use.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // HashMap iteration order is unspecified, so the order of parts in the body can differ
            // from the order in which the caller put the entries.
            for (String key : param.keySet()) {
                // Slots 1 and 2 are read as files whatever their value; only slots 3 to 6 test for
                // the "delete" marker first.
                if(key.equals(PROFILE_IMG[0])){
                    File file = null;

                    byte[] bytes;
                    file = new File(param.get(PROFILE_IMG[0]));

                    // The whole file is loaded into memory; a missing or unreadable path throws
                    // IOException, which aborts the request and yields null.
                    bytes = FileUtils.readFileToByteArray(file);

                    // The part's filename is the last segment of the path, e.g.
                    // "/storage/pics/me.jpg" gives "me.jpg", and the bytes are labelled
                    // application/octet-stream.
                    builder.addBinaryBody(PROFILE_IMG_BODY[0], bytes, ContentType.DEFAULT_BINARY, new File(param.get(PROFILE_IMG[0])).getName());
                }
                else if(key.equals(PROFILE_IMG[1])){
                    File file = null;

                    byte[] bytes;
                    file = new File(param.get(PROFILE_IMG[1]));

                    bytes = FileUtils.readFileToByteArray(file);

                    builder.addBinaryBody(PROFILE_IMG_BODY[1], bytes, ContentType.DEFAULT_BINARY, new File(param.get(PROFILE_IMG[1])).getName());
                }
                else if(key.equals(PROFILE_IMG[2]) && !param.get(key).equals("delete")) {
                    File file = null;

                    byte[] bytes;
                    file = new File(param.get(PROFILE_IMG[2]));

                    bytes = FileUtils.readFileToByteArray(file);

                    builder.addBinaryBody(PROFILE_IMG_BODY[2], bytes, ContentType.DEFAULT_BINARY, new File(param.get(PROFILE_IMG[2])).getName());
                }
                else if(key.equals(PROFILE_IMG[3]) && !param.get(key).equals("delete")) {
                    File file = null;

                    byte[] bytes;
                    file = new File(param.get(PROFILE_IMG[3]));

                    bytes = FileUtils.readFileToByteArray(file);

                    builder.addBinaryBody(PROFILE_IMG_BODY[3], bytes, ContentType.DEFAULT_BINARY, new File(param.get(PROFILE_IMG[3])).getName());
                }
                else if(key.equals(PROFILE_IMG[4]) && !param.get(key).equals("delete")) {
                    File file = null;

                    byte[] bytes;
                    file = new File(param.get(PROFILE_IMG[4]));

                    bytes = FileUtils.readFileToByteArray(file);

                    builder.addBinaryBody(PROFILE_IMG_BODY[4], bytes, ContentType.DEFAULT_BINARY, new File(param.get(PROFILE_IMG[4])).getName());
                }
                else if(key.equals(PROFILE_IMG[5]) && !param.get(key).equals("delete")) {
                    File file = null;

                    byte[] bytes;
                    file = new File(param.get(PROFILE_IMG[5]));

                    bytes = FileUtils.readFileToByteArray(file);

                    builder.addBinaryBody(PROFILE_IMG_BODY[5], bytes, ContentType.DEFAULT_BINARY, new File(param.get(PROFILE_IMG[5])).getName());
                }
                else if(key.equals(PROFILE_IMG[0])) {
                    File file = null;
                    file = new File(param.get(key));
                    builder.addTextBody(key, file.getName(), ContentType.create("Multipart/related", "UTF-8"));
                }
                else if(key.equals(PROFILE_IMG[1])) {
                    File file = null;
                    file = new File(param.get(key));
                    builder.addTextBody(key, file.getName(), ContentType.create("Multipart/related", "UTF-8"));
                }
                else if(key.equals(PROFILE_IMG[2])) {
                    File file = null;
                    file = new File(param.get(key));
                    builder.addTextBody(key, file.getName(), ContentType.create("Multipart/related", "UTF-8"));
                }
                else if(key.equals(PROFILE_IMG[3])) {
                    File file = null;
                    file = new File(param.get(key));
                    builder.addTextBody(key, file.getName(), ContentType.create("Multipart/related", "UTF-8"));
                }
                else if(key.equals(PROFILE_IMG[4])) {
                    File file = null;
                    file = new File(param.get(key));
                    builder.addTextBody(key, file.getName(), ContentType.create("Multipart/related", "UTF-8"));
                }
                else if(key.equals(PROFILE_IMG[5])) {
                    File file = null;
                    file = new File(param.get(key));
                    builder.addTextBody(key, file.getName(), ContentType.create("Multipart/related", "UTF-8"));
                }
                else {
                    // Every other entry becomes a text part, including the "http" entry holding
                    // the target URL, which is therefore sent to the server as a form field too.
                    builder.addTextBody(key, param.get(key), ContentType.create("Multipart/related", "UTF-8"));
                }
            }

            //위에서 가져온 파라메터들을 한글깨짐없이 적용
            httppost.setEntity(builder.build());
            // Blocks this background thread until the server answers; the status code is not
            // checked, so an error page is parsed like a normal reply.
            HttpResponse response = httpclient.execute(httppost);
            // UTF-8 is the fallback charset, used only when the response does not declare one.
            String responseString = EntityUtils.toString(response.getEntity ( ), "UTF-8");

            // The finally block still runs and closes the client before this value is returned.
            return onXMLProcess(responseString);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            HttpClientUtils.closeQuietly(httpclient);
        }
        // Reached only after one of the two caught exceptions; the exception is discarded, so the
        // caller sees just null.
        return null;
    }


    /**
     * 서버에서 가져온 데이터를 XML 파싱하는 메소드
     */
    private HashMap<String, String> onXMLProcess(String result) {
        // Returns null only if creating or setting up the parser throws; errors met while walking
        // the document are caught inside parseXMLAndStoreIt, which returns what it has gathered.
        HashMap<String, String> hashMap;
        XmlPullParserFactory xmlFactoryObject;
        try {
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser ();

            // 명명 공간을 처리 할 것인지 아닌지를 지정한다.
            myparser.setFeature ( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );

            // XML데이터를 input 한다.
            myparser.setInput ( new StringReader( result ));

            // With namespace processing off, a prefixed tag such as "x:mbrCd" keeps its prefix as
            // its name and so matches none of the keys collected below.
            hashMap = parseXMLAndStoreIt ( myparser );
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed and null travels back through postData to the listener.
            hashMap = null;
        }

        return hashMap;
    }

    /**
     * Walks the document once, remembering the latest text and, at each closing tag named in the
     * fixed list below, storing that text under the tag's name. Unlisted tags are ignored and a
     * repeated tag keeps its last value. Nesting does not matter: "<r><u><seq>7</seq></u></r>"
     * yields seq=7.
     */
    private HashMap<String, String> parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        // Starts empty, so a listed element that closes before any text or any earlier closing tag
        // is stored as "".
        String text = "";
        HashMap<String, String> hashMap = new HashMap<>();

        try {
            event = myParser.getEventType();
            // The parser starts at START_DOCUMENT, which matches no case below and is simply
            // stepped past.
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but the name is switched on only at END_TAG,
                // where it holds the closing tag's name.
                String name = myParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace between tags is reported as text too, so the stored value is
                        // only the text just before the closing tag.
                        text = myParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // Each case stores the text under the same name as the tag; a tag outside
                        // the list leaves the switch without storing anything.
                        switch (name) {
                            case "mbrCd":
                                hashMap.put("mbrCd", text);
                                break;
                            case "seq":
                                hashMap.put("seq", text);
                                break;
                            case "mbrSex":
                                hashMap.put("mbrSex", text);
                                break;
                            case "nicNm":
                                hashMap.put("nicNm", text);
                                break;
                            case "areaCd":
                                hashMap.put("areaCd", text);
                                break;
                            case "school":
                                hashMap.put("school", text);
                                break;
                            case "bTyp":
                                hashMap.put("bTyp", text);
                                break;
                            case "rlgCd":
                                hashMap.put("rlgCd", text);
                                break;
                            case "skYn":
                                hashMap.put("skYn", text);
                                break;
                            case "alcCd":
                                hashMap.put("alcCd", text);
                                break;
                            case "birDt":
                                hashMap.put("birDt", text);
                                break;
                            case "age":
                                hashMap.put("age", text);
                                break;
                            case "perCd1":
                                hashMap.put("perCd1", text);
                                break;
                            case "perCd2":
                                hashMap.put("perCd2", text);
                                break;
                            case "perCd3":
                                hashMap.put("perCd3", text);
                                break;
                            case "height":
                                hashMap.put("height", text);
                                break;
                            case "bodTypCd":
                                hashMap.put("bodTypCd", text);
                                break;
                            case "major":
                                hashMap.put("major", text);
                                break;
                            case "job":
                                hashMap.put("job", text);
                                break;
                            case "mbrPicFlNm1":
                                hashMap.put("mbrPicFlNm1", text);
                                break;
                            case "mbrPicFlNm2":
                                hashMap.put("mbrPicFlNm2", text);
                                break;
                            case "mbrPicFlNm3":
                                hashMap.put("mbrPicFlNm3", text);
                                break;
                            case "mbrPicFlNm4":
                                hashMap.put("mbrPicFlNm4", text);
                                break;
                            case "mbrPicFlNm5":
                                hashMap.put("mbrPicFlNm5", text);
                                break;
                            case "mbrPicFlNm6":
                                hashMap.put("mbrPicFlNm6", text);
                                break;
                            case "curSeq":
                                hashMap.put("curSeq", text);
                                break;
                            case "maxCnt":
                                hashMap.put("maxCnt", text);
                                break;
                            case "smsCertNo":
                                hashMap.put("smsCertNo", text);
                                break;
                            case "berry":
                                hashMap.put("berry", text);
                                break;
                            case "tmpPwdYn":
                                hashMap.put("tmpPwdYn", text);
                                break;
                            case "matPntYn":
                                hashMap.put("matPntYn", text);
                                break;
                            case "likeCnt":
                                hashMap.put("likeCnt", text);
                                break;
                            case "chatNo":
                                hashMap.put("chatNo", text);
                                break;
                            case "berryRcCd":
                                hashMap.put("berryRcCd", text);
                                break;
                            case "regDt":
                                hashMap.put("regDt", text);
                                break;
                            case "eddt":
                                hashMap.put("eddt", text);
                                break;
                            case "apdFlNm":
                                hashMap.put("apdFlNm", text);
                                break;
                            case "crushChatNo":
                                hashMap.put("crushChatNo", text);
                                break;
                            case "matAlmYn":
                                hashMap.put("matAlmYn", text);
                                break;
                            case "msgAlmYn":
                                hashMap.put("msgAlmYn", text);
                                break;
                            case "crushMsgAlmYn":
                                hashMap.put("crushMsgAlmYn", text);
                                break;
                            case "notiAlmYn":
                                hashMap.put("notiAlmYn", text);
                                break;
                            case "rstMsg":
                                hashMap.put("rstMsg", text);
                                break;
                            case "cmCode":
                                hashMap.put("cmCode", text);
                                break;
                            case "cmMsg":
                                hashMap.put("cmMsg", text);
                                break;
                        }
                        // Resets the remembered text after every closing tag, listed or not. An
                        // element with no text of its own therefore takes "true" or the whitespace
                        // before it: in "<a>5</a><seq></seq>" seq becomes "true", while with a
                        // newline between the two elements it becomes that newline.
                        text = "true";
                        break;
                }
                // next() skips comments and processing instructions and folds entity references
                // into text, so only start, end and text events reach the switch.
                event = myParser.next();
            }

        } catch (Exception e) {
            // A malformed reply stops the walk here, and the map is still returned with the
            // entries gathered before the error rather than null.
            e.printStackTrace();
        }

        return hashMap;
    }

    private HttpClient getSSLwithHttps(){
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            // set up a TrustManager that trust everything
            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] certificates, String s) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certificates, String s) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());

            SSLSocketFactory sf = new SSLSocketFactory(sslContext);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("https", 443, sf));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        ClientConnectionManager cm = new BasicClientConnectionManager();
        return new DefaultHttpClient(cm);
    }

    /**
     * Builds a new client with the library's default settings on each call; postData closes it
     * once its request ends.
     */
    private HttpClient getHttpClient(){
        // Default certificate and host name verification
        return HttpClients.custom().build();
    }

}
