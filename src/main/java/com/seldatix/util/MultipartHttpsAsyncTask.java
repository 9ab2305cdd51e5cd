/*
 * Sends a multipart POST in the background and turns the XML reply into a flat map of tag names to
 * text. The caller passes one map: the "http" entry gives the URL, the six photo keys give local
 * file paths to upload, and every other entry becomes a form field. The listener is told on the UI
 * thread before the upload starts and again with the parsed map afterwards. postData builds and
 * sends the request, onXMLProcess sets up a pull parser, and parseXMLAndStoreIt walks it. A
 * failure along the way reaches the listener as null or as a partly filled map.
 */
package com.seldatix.util;

import android.os.AsyncTask;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MultipartHttpsAsyncTask extends AsyncTask<HashMap<String,String >, String, HashMap<String,String>> {
    private String TAG = "MultipartHttpsAsync";

    /**
     * Must be non-null, because onPreExecute and onPostExecute both call it without a check.
     */
    private OnHttpAsyncTaskListener onHttpAsyncTaskListener = null;
    /**
     * Matched by index with PROFILE_IMG_BODY: the path under key i is uploaded as the file part
     * named by entry i, so the path in mbrPicFlNm3 goes out as part mbrPicFl3.
     */
    private final String[] PROFILE_IMG = {"mbrPicFlNm1", "mbrPicFlNm2", "mbrPicFlNm3", "mbrPicFlNm4", "mbrPicFlNm5", "mbrPicFlNm6"};
    private final String[] PROFILE_IMG_BODY = {"mbrPicFl1", "mbrPicFl2", "mbrPicFl3", "mbrPicFl4", "mbrPicFl5", "mbrPicFl6"};

    public MultipartHttpsAsyncTask(OnHttpAsyncTaskListener onHttpAsyncTaskListener) {
        this.onHttpAsyncTaskListener = onHttpAsyncTaskListener;
    }

    @Override
    protected void onPostExecute(HashMap<String,String> result)
    {
        // A null result means the request or the reply parsing failed; the listener gets it too.
        this.onHttpAsyncTaskListener.onHttpAsyncTaskPostExecute(result);

    }

    @Override
    protected void onProgressUpdate(String... values) {}

    @Override
    protected HashMap<String,String> doInBackground(HashMap<String,String>... arg0) {
        // Only the first map passed to execute is used; any further maps are ignored.
        return this.postData(arg0[0]);
    }

    @Override
    protected void onPreExecute(){
        this.onHttpAsyncTaskListener.onHttpAsyncTaskPreExecute();
    }


    /**
     * Returns the parsed reply, or null when reading a file, sending the request or reading the
     * reply throws an IOException. HashMap iteration order is unspecified, so the order of parts
     * in the body follows the map and not the caller's insertion order.
     */
    private HashMap<String, String> postData(HashMap<String, String> postParameters) {
        try {
            // The "http" entry is the target URL, and the loop below also visits it and sends it
            // as a plain form field like any other key.
            MultipartUtility multipartUtility = new MultipartUtility(postParameters.get("http"), "UTF-8");

            for (String key : postParameters.keySet()) {
                // The first two photo keys are always uploaded as files; the other four are
                // uploaded only when their value is not the word delete.
                if (key.equals(PROFILE_IMG[0])) {
                    // reading the file first fails early when it does not exist
                    FileUtils.readFileToByteArray(new File(postParameters.get(PROFILE_IMG[0])));
                    multipartUtility.addFilePart(PROFILE_IMG_BODY[0], new File(postParameters.get(PROFILE_IMG[0])));
                } else if (key.equals(PROFILE_IMG[1])) {
                    FileUtils.readFileToByteArray(new File(postParameters.get(PROFILE_IMG[1])));
                    multipartUtility.addFilePart(PROFILE_IMG_BODY[1], new File(postParameters.get(PROFILE_IMG[1])));
                } else if (key.equals(PROFILE_IMG[2]) && !postParameters.get(key).equals("delete")) {
                    FileUtils.readFileToByteArray(new File(postParameters.get(PROFILE_IMG[2])));
                    multipartUtility.addFilePart(PROFILE_IMG_BODY[2], new File(postParameters.get(PROFILE_IMG[2])));
                } else if (key.equals(PROFILE_IMG[3]) && !postParameters.get(key).equals("delete")) {
                    FileUtils.readFileToByteArray(new File(postParameters.get(PROFILE_IMG[3])));
                    multipartUtility.addFilePart(PROFILE_IMG_BODY[3], new File(postParameters.get(PROFILE_IMG[3])));
                } else if (key.equals(PROFILE_IMG[4]) && !postParameters.get(key).equals("delete")) {
                    FileUtils.readFileToByteArray(new File(postParameters.get(PROFILE_IMG[4])));
                    multipartUtility.addFilePart(PROFILE_IMG_BODY[4], new File(postParameters.get(PROFILE_IMG[4])));
                } else if (key.equals(PROFILE_IMG[5]) && !postParameters.get(key).equals("delete")) {
                    FileUtils.readFileToByteArray(new File(postParameters.get(PROFILE_IMG[5])));
                    multipartUtility.addFilePart(PROFILE_IMG_BODY[5], new File(postParameters.get(PROFILE_IMG[5])));
                } else if (key.equals(PROFILE_IMG[0])) {
                    multipartUtility.addFormField(key, new File(postParameters.get(key)).getName());
                } else if (key.equals(PROFILE_IMG[1])) {
                    multipartUtility.addFormField(key, new File(postParameters.get(key)).getName());
                } else if (key.equals(PROFILE_IMG[2])) {
                    // A photo key whose value is delete arrives here and goes out as a text field;
                    // File("delete").getName() is just "delete", so the server receives, for
                    // example, mbrPicFlNm3=delete.
                    multipartUtility.addFormField(key, new File(postParameters.get(key)).getName());
                } else if (key.equals(PROFILE_IMG[3])) {
                    multipartUtility.addFormField(key, new File(postParameters.get(key)).getName());
                } else if (key.equals(PROFILE_IMG[4])) {
                    multipartUtility.addFormField(key, new File(postParameters.get(key)).getName());
                } else if (key.equals(PROFILE_IMG[5])) {
                    multipartUtility.addFormField(key, new File(postParameters.get(key)).getName());
                } else {
                    multipartUtility.addFormField(key, postParameters.get(key));
                }
            }

            // The lines returned by finish are joined with no separator, so any line breaks
            // between them are lost before parsing.
            List<String> response = multipartUtility.finish();

            StringBuilder sb = new StringBuilder();
            for (String line : response) {
                sb.append(line);
            }
            String result = sb.toString();
            return this.onXMLProcess(result);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null only when creating or feeding the parser throws; errors while walking the
     * document still return whatever parseXMLAndStoreIt collected.
     */
    private HashMap<String, String> onXMLProcess(String result) {
        HashMap<String, String> resultMap = null;

        try
        {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();
            // With namespace processing off, getName returns the tag as written, prefix included,
            // so a prefixed tag such as ns:cmCode would match none of the cases below.
            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            myparser.setInput(new StringReader(result));

            resultMap = this.parseXMLAndStoreIt(myparser);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * Walks every parser event, remembering the latest text and storing it under the tag's name
     * when a listed element closes. Unlisted tags are read but not stored, and a repeated tag
     * keeps its last value. If the parser throws partway, the entries gathered so far are returned
     * rather than null.
     */
    private HashMap<String, String> parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        // Starts empty, so a listed element that closes before any text has been seen is stored as
        // an empty string.
        String text = "";
        HashMap<String, String> resultMap = new HashMap<>();
        try{
            event = myParser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT)
            {
                // getName is null for TEXT events, but it is only switched on under END_TAG, where
                // it is set.
                String name = myParser.getName();
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // Each TEXT event replaces the previous one, so an element's stored value
                        // is the last text seen before its end tag.
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (name)
                        {
                            case "cmMsg": resultMap.put("cmMsg", text); break;
                            case "cmCode": resultMap.put("cmCode", text); break;
                            case "mbrCd": resultMap.put("mbrCd", text); break;
                            case "seq": resultMap.put("seq", text); break;
                            case "mbrSex": resultMap.put("mbrSex", text); break;
                            case "nicNm": resultMap.put("nicNm", text); break;
                            case "areaCd": resultMap.put("areaCd", text); break;
                            case "school": resultMap.put("school", text); break;
                            case "bTyp": resultMap.put("bTyp", text); break;
                            case "rlgCd": resultMap.put("rlgCd", text); break;
                            case "skYn": resultMap.put("skYn", text); break;
                            case "alcCd": resultMap.put("alcCd", text); break;
                            case "birDt": resultMap.put("birDt", text); break;
                            case "age": resultMap.put("age", text); break;
                            case "perCd1": resultMap.put("perCd1", text); break;
                            case "perCd2": resultMap.put("perCd2", text); break;
                            case "perCd3": resultMap.put("perCd3", text); break;
                            case "height": resultMap.put("height", text); break;
                            case "bodTypCd": resultMap.put("bodTypCd", text); break;
                            case "major": resultMap.put("major", text); break;
                            case "job": resultMap.put("job", text); break;
                            case "mbrPicFlNm1": resultMap.put("mbrPicFlNm1", text); break;
                            case "mbrPicFlNm2": resultMap.put("mbrPicFlNm2", text); break;
                            case "mbrPicFlNm3": resultMap.put("mbrPicFlNm3", text); break;
                            case "mbrPicFlNm4": resultMap.put("mbrPicFlNm4", text); break;
                            case "mbrPicFlNm5": resultMap.put("mbrPicFlNm5", text); break;
                            case "mbrPicFlNm6": resultMap.put("mbrPicFlNm6", text); break;
                            case "curSeq": resultMap.put("curSeq", text); break;
                            case "maxCnt": resultMap.put("maxCnt", text); break;
                            case "smsCertNo": resultMap.put("smsCertNo", text); break;
                            case "berry": resultMap.put("berry", text); break;
                            case "tmpPwdYn": resultMap.put("tmpPwdYn", text); break;
                            case "matPntYn": resultMap.put("matPntYn", text); break;
                            case "likeCnt": resultMap.put("likeCnt", text); break;
                            case "chatNo": resultMap.put("chatNo", text); break;
                            case "berryRcCd": resultMap.put("berryRcCd", text); break;
                            case "regDt": resultMap.put("regDt", text); break;
                            case "eddt": resultMap.put("eddt", text); break;
                            case "apdFlNm": resultMap.put("apdFlNm", text); break;
                            default: break;
                        }
                        // Reset after every end tag, so an element with no text since the previous
                        // end tag is stored as "true": in <cmMsg>ok</cmMsg><cmCode/>, cmMsg maps
                        // to "ok" and cmCode maps to "true".
                        text = "true";
                        break;
                    default: break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }
}
