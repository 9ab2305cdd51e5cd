/*
 * Sends a form to a server on a background thread and parses the XML reply into a list of
 * ArrayListItems. Each map entry is sent as a text part of a multipart POST to the URL stored
 * under the "http" key. onPreExecute and onPostExecute forward to the listener on the UI thread,
 * and the result is null when the request or the parser setup fails. The parser creates one item
 * for each closing list element. For example, every closing "...List" tag appends a fresh item and
 * every closing "...Lists" tag removes the empty item left at the end.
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
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// HTTP 통신으로 서버에 데이터 보냄
public class ArrayMultipartHttpAsyncTask extends AsyncTask<HashMap<String,String>, String, ArrayList<ArrayListItems>> {

    private String TAG = "ArrayMultipartHttpAsync";
    private final String[] PROFILE_IMG ={"mbrPicFlNm1","mbrPicFlNm2","mbrPicFlNm3","mbrPicFlNm4",
            "mbrPicFlNm5","mbrPicFlNm6"};// 이미지
    private final String[] PROFILE_IMG_BODY = {"mbrPicFl1","mbrPicFl2","mbrPicFl3","mbrPicFl4",
            "mbrPicFl5","mbrPicFl6"};// 이미지

    /**
     * Used in onPreExecute and onPostExecute without a null check, so the constructor must receive
     * a non-null listener.
     */
    private OnArrayHttpAsyncTaskListener onArrayHttpAsyncTaskListener;

    public ArrayMultipartHttpAsyncTask(OnArrayHttpAsyncTaskListener onArrayHttpAsyncTaskListener) {
        // 생성자
        this.onArrayHttpAsyncTaskListener = onArrayHttpAsyncTaskListener;
    }

    /**
     * items is null after a failed request or a failed parser setup, so the listener must handle
     * null.
     */
    @Override
    protected void onPostExecute(ArrayList<ArrayListItems> items) {
        // Exception 발생시 Null 반환
        onArrayHttpAsyncTaskListener.onHttpAsyncTaskPostExecute(items);
    }

    @Override
    protected void onProgressUpdate(String... msg) {
        // 현재 할 거 없음..
    }

    /**
     * Only the first map passed to execute is used.
     */
    @Override
    protected ArrayList<ArrayListItems> doInBackground(HashMap<String, String>... msg) {
        return postData(msg[0]);
    }

    @Override
    protected void onPreExecute() {
        onArrayHttpAsyncTaskListener.onHttpAsyncTaskPreExecute();
    }

    /**
     * Creates a client with getHttpClient for every call and closes it before returning.
     * ClientProtocolException and NullPointerException return null directly. IOException is caught
     * without a return and so reaches the final return null.
     */
    private ArrayList<ArrayListItems> postData(HashMap<String,String> data) {
        String result=null;
        // HttpClient 객체 생성
        HttpClient httpclient =  getHttpClient();
        // Create a new Post Header
        HttpPost httppost = new HttpPost(data.get("http"));

            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // Data 값 넣어주기
                for(String strInfo : data.keySet()){
                        // Every key becomes its own text part with content type
                        // "Multipart/related" and charset UTF-8, and this includes the "http"
                        // entry that holds the URL.
                        builder.addTextBody(strInfo, data.get(strInfo), ContentType.create("Multipart/related", "UTF-8"));
                }

                httppost.setEntity(builder.build());

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                // The response body is decoded as UTF-8 whatever charset the server declares.
                result = EntityUtils.toString(response.getEntity(),"UTF-8");

                return onXMLProcess(result);

            } catch (ClientProtocolException e) {
                return null;
            } catch (IOException e) {
            } catch (NullPointerException e){
                return null;
            } finally {
                // Runs on every exit path, including the returns inside the try. closeQuietly
                // suppresses any error raised while closing.
                HttpClientUtils.closeQuietly(httpclient);
            }
        // Reached only after an IOException.
        return null;

    }

    /**
     * Namespace processing is switched off so that getName returns the plain tag names the
     * parser's switch compares against. Any exception during factory creation or setInput is
     * printed and yields null. Errors raised while walking the document are handled inside
     * parseXMLAndStoreIt.
     */
    private ArrayList<ArrayListItems> onXMLProcess(String result) {
        ArrayList<ArrayListItems> resultArray=null;
        try{
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();

            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            myparser.setInput(new StringReader(result));
            resultArray = parseXMLAndStoreIt(myparser);

        }catch (Exception e) {
            e.printStackTrace();
        }
        return resultArray;

    }

    /**
     * Acts only on END_TAG events. A field tag copies the latest text into the item at arrayIndex.
     * Example: for
     * <matchLists><matchList><nicNm>A</nicNm></matchList><matchList><nicNm>B</nicNm></matchList></matchLists>
     * the list starts as [item0]. A goes into item0, the first </matchList> adds item1 and B goes
     * into it. The second </matchList> adds item2, and </matchLists> removes item2, which leaves
     * two items.
     */
    private ArrayList<ArrayListItems> parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        // text keeps the most recent TEXT event and is never cleared, so a field receives whatever
        // text came last before its closing tag.
        String text="", tagName="";
        int arrayIndex =0;
        ArrayList<ArrayListItems> resultArray = new ArrayList<>();
        // Gives top-level fields such as cmMsg an item to land in before any list element closes.
        // With no list tags at all, the result is this single item.
        resultArray.add(new ArrayListItems());
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // For TEXT events getName returns null, but tagName is only read in the END_TAG
                // branch, where it holds the closing element's name.
                tagName = myParser.getName();
                switch (event) {

                    case XmlPullParser.START_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        switch (tagName) {
                            case "chatNo":
                                resultArray.get(arrayIndex).setChatNo(text);
                                break;
                            case "chatYn":
                                resultArray.get(arrayIndex).setChatYn(text);
                                break;
                            case "tarMbrCd":
                                resultArray.get(arrayIndex).setTarMbrCd(text);
                                break;
                            case "updDt":
                                resultArray.get(arrayIndex).setUpdDt(text);
                                break;
                            case "mbrPicFlNm1":
                                resultArray.get(arrayIndex).setMbrPicFlNm1(text);
                                break;
                            case "nicNm":
                                resultArray.get(arrayIndex).setNicNm(text);
                                break;
                            case "areaCd":
                                resultArray.get(arrayIndex).setAreaCd(text);
                                break;
                            case "repPic":
                                resultArray.get(arrayIndex).setRepPic(text);
                                break;
                            case "birDt":
                                resultArray.get(arrayIndex).setBirDt(text);
                                break;
                            case "mbrCd":
                                resultArray.get(arrayIndex).setMbrCd(text);
                                break;
                            case "cmMsg":
                                resultArray.get(arrayIndex).setCmMsg(text);
                                break;
                            case "cmTotalRowCount":
                                resultArray.get(arrayIndex).setCmTotalRowCount(text);
                                break;
                            case "celNo":
                                resultArray.get(arrayIndex).setCelNo(text);
                                break;
                            case "age":
                                resultArray.get(arrayIndex).setAge(text);
                                break;
                            case "chkYn":
                                resultArray.get(arrayIndex).setChkYn(text);
                                break;
                            case "creDt":
                                resultArray.get(arrayIndex).setCreDt(text);
                                break;
                            // Closing one list element ends its item. The index moves on and an
                            // empty item is appended for the next element. The msgList, pushList,
                            // berryList, chatList, blkContactList and pdList cases do the same.
                            case "matchList":
                                arrayIndex++;
                                resultArray.add(new ArrayListItems());
                                break;
                            // Removes the empty trailing item. If the container held no elements,
                            // the item at arrayIndex is still index 0, so any top-level fields
                            // written into it are removed as well. The other "...Lists" cases
                            // behave the same way.
                            case "matchLists":
                                resultArray.remove(arrayIndex);
                                break;
                            case "seq":
                                resultArray.get(arrayIndex).setSeq(text);
                                break;
                            case "msg":
                                resultArray.get(arrayIndex).setMsg(text);
                                break;
                            case "chatTyp":
                                resultArray.get(arrayIndex).setChatTyp(text);
                                break;
                            case "msgTyp":
                                resultArray.get(arrayIndex).setMsgTyp(text);
                                break;
                            case "updDtm":
                                resultArray.get(arrayIndex).setUpdDtm(text);
                                break;
                            case "msgList":
                                arrayIndex++;
                                resultArray.add(new ArrayListItems());
                                break;
                            case "msgLists":
                                resultArray.remove(arrayIndex);
                                break;
                            case "pushCnt":
                                resultArray.get(arrayIndex).setPushCnt(text);
                                break;
                            case "pushList":
                                arrayIndex++;
                                resultArray.add(new ArrayListItems());
                                break;
                            case "pushLists":
                                resultArray.remove(arrayIndex);
                                break;
                            case "inAppId":
                                resultArray.get(arrayIndex).setInAppId(text);
                                break;
                            case "pdCd":
                                resultArray.get(arrayIndex).setPdCd(text);
                                break;
                            case "pdForFee":
                                resultArray.get(arrayIndex).setPdForFee(text);
                                break;
                            case "berryRcCd":
                                resultArray.get(arrayIndex).setBerryRcCd(text);
                                break;
                            case "opYn":
                                resultArray.get(arrayIndex).setOpYn(text);
                                break;
                            case "berry":
                                resultArray.get(arrayIndex).setBerry(text);
                                break;
                            case "berryList":
                                arrayIndex++;
                                resultArray.add(new ArrayListItems());
                                break;
                            case "berryLists":
                                resultArray.remove(arrayIndex);
                                break;
                            case "berryTyp":
                                resultArray.get(arrayIndex).setBerryTyp(text);
                                break;
                            case "pdFee":
                                resultArray.get(arrayIndex).setPdFee(text);
                                break;
                            case "pdNm":
                                resultArray.get(arrayIndex).setPdNm(text);
                                break;
                            case "title":
                                resultArray.get(arrayIndex).setTitle(text);
                                break;
                            case "chatList":
                                arrayIndex++;
                                resultArray.add(new ArrayListItems());
                                break;
                            case "chatLists":
                                resultArray.remove(arrayIndex);
                                break;
                            case "blkContactList":
                                arrayIndex++;
                                resultArray.add(new ArrayListItems());
                                break;
                            case "blkContactLists":
                                resultArray.remove(arrayIndex);
                                break;
                            case "pdList":
                                arrayIndex++;
                                resultArray.add(new ArrayListItems());
                                break;
                            case "pdLists":
                                resultArray.remove(arrayIndex);
                                break;
                            default:
                                break;
                        }// switch
                        break;

                    default:
                        break;
                }//switch
                event = myParser.next();
            }// while
        }catch (XmlPullParserException e){
            // A malformed document drops the item at the current index and keeps the items that
            // were completed before the error.
            resultArray.remove(arrayIndex);
        }catch (Exception e) {
            // Any other failure prints the stack trace and returns the items parsed so far.
            e.printStackTrace();
        }
        return resultArray;
    }

    private HttpClient getSSLwithHttps(){
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());

            SSLSocketFactory sf = new SSLSocketFactory(sslContext);
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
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
     * Uses the library's default client with standard certificate and host name checks. postData
     * creates one client per request.
     */
    private HttpClient getHttpClient(){
        // 기본 인증서 및 호스트 이름 검증 사용
        return HttpClients.createDefault();
    }
}
