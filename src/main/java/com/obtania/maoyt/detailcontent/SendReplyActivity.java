/*
 * Composes a reply to an item from a text box, a signature HTML shown in a WebView, and five image
 * slots. Tapping a slot starts picture selection with request code 1 to 5. onActivityResult
 * previews the pick in that slot and uploads a compressed copy as multipart, using slot index
 * request code minus one. orgarrayList holds one key per slot, starting as "0" to "4" and replaced
 * by the server's "data" value once that slot's upload succeeds, while arrayList holds the
 * uploaded values to send. The close buttons reset a slot's preview and drop its value from
 * arrayList. Send posts the token, iid, message and an attachments object built from arrayList,
 * and closes the screen on any response.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.ImageUtil;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.MultipartEntity;
import com.obtania.maoyt.util.MultipartRequest;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.UtilPicture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReplyActivity extends ParentActivity {

    private String iid;
    private EditText replyedittext;
    /**
     * Kept as a field and not a local because getParams reads it when Volley builds the body,
     * after the send handler has set it.
     */
    private String message;
    private RequestQueue requestQueue;
    private Dialog pd;
    private SimpleDraweeView first;
    private SimpleDraweeView second;
    private SimpleDraweeView third;
    private SimpleDraweeView fourth;
    private SimpleDraweeView fifth;
    /**
     * Values returned by uploads, in completion order; this list, not the slots, decides the
     * attachment keys.
     */
    private ArrayList<String> arrayList = new ArrayList<>();
      /**
       * Index i belongs to slot i + 1 (first to fifth); the close handlers and the upload
       * callbacks look up a slot's current key here.
       */
      private ArrayList<String> orgarrayList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_send_reply;
        super.onCreate(savedInstanceState);
        // Fills all five indexes so get(i) and set(i) work for every slot before any upload
        // finishes.
        for (int i =0;i<5;i++){
            orgarrayList.add(""+i);
        }

        TextView title = (TextView) findViewById(R.id.title_center_tv);
        title.setText(getResources().getString(R.string.enquriy_detail_activity_title));
        // Focus goes to the title, so the reply box does not hold focus when the screen opens.
        title.setFocusable(true);
        title.setFocusableInTouchMode(true);
        title.requestFocus();
        title.requestFocusFromTouch();

        requestQueue = HelperVolley.getInstance().getRequestQueue();
        first = (SimpleDraweeView) this.findViewById(R.id.first);
        second = (SimpleDraweeView) this.findViewById(R.id.second);
        third = (SimpleDraweeView) this.findViewById(R.id.third);
        fourth = (SimpleDraweeView) this.findViewById(R.id.fourth);
        fifth = (SimpleDraweeView) this.findViewById(R.id.fifth);

        ImageView closeimage01 = (ImageView) findViewById(R.id.closeimage01);
        ImageView closeimage02 = (ImageView) findViewById(R.id.closeimage02);
        ImageView closeimage03 = (ImageView) findViewById(R.id.closeimage03);
        ImageView closeimage04 = (ImageView) findViewById(R.id.closeimage04);
        ImageView closeimage05 = (ImageView) findViewById(R.id.closeimage05);

        closeimage01.setOnClickListener(v -> {
            first.setImageURI(Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto));
            String s = orgarrayList.get(0);
            for (int i =0 ;i<arrayList.size();i++){
                if (s.equals(arrayList.get(i))){
                    arrayList.remove(i);
                }
            }
        });

        closeimage02.setOnClickListener(v -> {
            second.setImageURI(Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto));
            String s = orgarrayList.get(1);
            for (int i =0 ;i<arrayList.size();i++){
                if (s.equals(arrayList.get(i))){
                    arrayList.remove(i);
                }
            }
        });

        closeimage03.setOnClickListener(v -> {
            third.setImageURI(Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto));
            String s = orgarrayList.get(2);
            for (int i =0 ;i<arrayList.size();i++){
                if (s.equals(arrayList.get(i))){
                    arrayList.remove(i);
                }
            }
        });

        closeimage04.setOnClickListener(v -> {
            fourth.setImageURI(Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto));
            String s = orgarrayList.get(3);
            for (int i =0 ;i<arrayList.size();i++){
                if (s.equals(arrayList.get(i))){
                    arrayList.remove(i);
                }
            }
        });

        closeimage05.setOnClickListener(v -> {
            fifth.setImageURI(Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto));
            String s = orgarrayList.get(4);
            for (int i =0 ;i<arrayList.size();i++){
                if (s.equals(arrayList.get(i))){
                    arrayList.remove(i);
                }
            }

        });


        // One loading dialog is reused for every send; touching outside it dismisses it.
        pd = ParentActivity.createLoadingDialog(this, "");
        pd.setCanceledOnTouchOutside(true);

        Intent intent = getIntent();
        String subject = intent.getStringExtra("subject");
        this.iid = intent.getStringExtra("iid");
        String signinfo = intent.getStringExtra("signinfo");

        TextView subjectTextView = (TextView) this.findViewById(R.id.topic);
        subjectTextView.setText(subject);

        replyedittext = (EditText) findViewById(R.id.replyedittext);

        LinearLayout title_left_layout = (LinearLayout) findViewById(R.id.title_left_layout);
        title_left_layout.setOnClickListener(v -> finish());

        WebView replywebview = (WebView) this.findViewById(R.id.replywebview);
        // The signature HTML is loaded with an empty base URL; the same string is appended to the
        // message on send.
        replywebview.loadDataWithBaseURL("", signinfo, "text/html", "UTF-8", null);

        LinearLayout send = (LinearLayout) findViewById(R.id.title_right_layout);
        send.setVisibility(View.VISIBLE);
        send.setOnClickListener(v -> {
            pd.show();
            // Reset on each send; with an empty box message stays "" and the signature is not
            // appended either.
            message = "";

            if (replyedittext.getText() != null && !"".equals(replyedittext.getText().toString())) {
                message = replyedittext.getText().toString();
                // Turns each line break into <br>, e.g. "a\r\nb" becomes "a<br>b", since "\r\n" is
                // tried first and matches as one break.
                message = message.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
                message = message + signinfo;
            }

            // The success callback logs the body and then closes the screen whatever the body
            // says; the error callback only dismisses the dialog, so the text stays for another
            // try.
            StringRequest request = new StringRequest(Request.Method.POST, StringUtil.replaceDomain(StringUtil.SEND_MAIL_URL), response -> {
                LogUtil.i(TAG, "~~~~~~~~~~~~response:" + response);
                pd.dismiss();
                finish();
            }, error -> {

                LogUtil.i(TAG, "error");
                pd.dismiss();

            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", cache.getAsString(USERTOKEN));
                    params.put("iid", iid);
                    params.put("message", message);

                    StringBuilder stringBuilder = new StringBuilder();
                    // Example: arrayList ["a", "b"] gives {"0":a,"1":b}; values are inserted
                    // without quotes, and substring drops the trailing comma. An empty list leaves
                    // out the attachments key.
                    if (arrayList.size() > 0) {
                        for (int i = 0; i < arrayList.size(); i++) {
                            stringBuilder.append("\"" + i + "\":" + arrayList.get(i) + ",");
                        }
                        String aString = stringBuilder.toString();
                        params.put("attachments", "{" + aString.substring(0, aString.length() - 1) + "}");
                    }

                    return params;
                }
            };
            requestQueue.add(request);
        });

        // Request codes 1 to 5 map to first to fifth; onActivityResult switches on the same codes.
        first.setOnClickListener(v -> {

            UtilPicture.pictrueSelect(SendReplyActivity.this, 1);

        });

        second.setOnClickListener(v -> {

            UtilPicture.pictrueSelect(SendReplyActivity.this, 2);

        });

        third.setOnClickListener(v -> {

            UtilPicture.pictrueSelect(SendReplyActivity.this, 3);

        });

        fourth.setOnClickListener(v -> {

            UtilPicture.pictrueSelect(SendReplyActivity.this, 4);

        });

        fifth.setOnClickListener(v -> {

            UtilPicture.pictrueSelect(SendReplyActivity.this, 5);

        });

    }

    /**
     * Each case previews and uploads for its own slot with upload index requestCode − 1, so the
     * order of the cases has no effect. When the result carries no Intent, the URI kept in
     * UtilPicture.imageUri is used instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 2:
                if (resultCode == RESULT_OK) {
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                        dopicture(uri, second);
                    } else {
                        uri = UtilPicture.imageUri;
                        dopicture(uri, second);
                    }

                    try {
                        // The full bitmap is loaded again for the upload, separate from the
                        // resized Fresco preview; on IOException the preview stays but nothing is
                        // uploaded or added to arrayList.
                        Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        MultipartRequest mr = getUpLoadMultpartResquest(image, 1);
                        requestQueue.add(mr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == RESULT_CANCELED) {

                    LogUtil.i(TAG, "2 FALSE");
                }

                break;


            case 3:

                if (resultCode == RESULT_OK) {
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                        dopicture(uri, third);
                    } else {
                        uri = UtilPicture.imageUri;
                        dopicture(uri, third);
                    }
                    try {
                        Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        MultipartRequest mr = getUpLoadMultpartResquest(image, 2);
                        requestQueue.add(mr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == RESULT_CANCELED) {

                    LogUtil.i(TAG, "3 FALSE");
                }

                break;


            case 4:

                if (resultCode == RESULT_OK) {
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                        dopicture(uri, fourth);
                    } else {
                        uri = UtilPicture.imageUri;
                        dopicture(uri, fourth);
                    }
                    try {
                        Bitmap image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        MultipartRequest mr = getUpLoadMultpartResquest(image, 3);
                        requestQueue.add(mr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == RESULT_CANCELED) {

                    LogUtil.i(TAG, "4 FALSE");
                }

                break;


            case 5:

                if (resultCode == RESULT_OK) {
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                        dopicture(uri, fifth);
                    } else {
                        uri = UtilPicture.imageUri;
                        dopicture(uri, fifth);
                    }

                    try {
                        Bitmap image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        MultipartRequest mr = getUpLoadMultpartResquest(image, 4);
                        requestQueue.add(mr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (resultCode == RESULT_CANCELED) {

                    LogUtil.i(TAG, "5 FALSE");
                }

                break;


            case 1:


                if (resultCode == RESULT_OK) {
                    Uri uri = null;
                    if (data != null) {
                        uri = data.getData();
                        dopicture(uri, first);
                    } else {
                        uri = UtilPicture.imageUri;
                        dopicture(uri, first);
                    }
                    try {
                        Bitmap image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        MultipartRequest mr = getUpLoadMultpartResquest(image, 0);
                        requestQueue.add(mr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (resultCode == RESULT_CANCELED) {

                    LogUtil.i(TAG, "1 FALSE");
                }

                break;

        }


    }

    /**
     * Builds the multipart upload for slot index i, from 0 to 4. On success the slot's returned
     * value goes into both lists; on error the slot's key is dropped from arrayList, its preview
     * is reset and a toast is shown.
     */
    private MultipartRequest getUpLoadMultpartResquest(Bitmap image, int i) {

        MultipartRequest mr = new MultipartRequest(StringUtil.UPLOAD_MAILATTACHMENT_URL, (response) -> {
            LogUtil.i(TAG, response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("data")) {

                    // Example: if slot 3 finishes first with an empty list, its value is appended
                    // at index 0 and later sent under key "0"; close handlers match by value, so
                    // the position does not matter.
                    // a slot picked again replaces its own earlier upload; slots filled out of
                    // order are appended, so no other slot's upload is overwritten
                    arrayList.remove(orgarrayList.get(i));
                    arrayList.add(jsonObject.getString("data"));
                    // Always true for i from 0 to 4, since orgarrayList keeps exactly five
                    // entries.
                    if (i<=orgarrayList.size()-1){
                        orgarrayList.set(i,jsonObject.getString("data"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            LogUtil.i(TAG, "upload error");
            arrayList.remove(orgarrayList.get(i));
            // The temporary array lists the slot views in the same order as orgarrayList, so index
            // i picks this upload's view.
            new SimpleDraweeView[]{first, second, third, fourth, fifth}[i].setImageURI(Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto));
            Toast.makeText(SendReplyActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
        });

        MultipartEntity multiPartEntity = mr.getMultiPartEntity();
        multiPartEntity.addStringPart("token", cache.getAsString(ParentActivity.USERTOKEN));
        // The name part and the file name each draw their own random UUID, so the two names
        // differ.
        multiPartEntity.addStringPart("name", "MaoytMailPictrue" + UUID.randomUUID());
        // The bitmap is compressed by UtilPicture.comp, turned into bytes and labelled image/png.
        byte[] bytes = UtilPicture.Bitmap2Bytes(UtilPicture.comp(image));
        multiPartEntity.addBinaryPart("Filedata", "image/png", bytes, "MaoytMailPictrue" + UUID.randomUUID() + ".png");
        return mr;
    }

    /**
     * Previews a picked image in a slot through Fresco. The request asks for a 350x250 resize,
     * runs the postprocessor and renders progressively. Passing the old controller lets Fresco
     * reuse it, and a fresh hierarchy with no fade, fit-center scaling and a progress bar is set
     * on every call.
     */
    private void dopicture(Uri uri, SimpleDraweeView simpleDraweeView) {

        BasePostprocessor basePostprocessor = new BasePostprocessor() {
            @Override
            public String getName() {
                return "redMeshPostprocessor";
            }

            @Override
            public void process(Bitmap bitmap) {
                // Hands the decoded bitmap to ImageUtil.comp before it is displayed.
                ImageUtil.comp(bitmap);
            }
        };

        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(350, 250))
                .setPostprocessor(basePostprocessor)
                .setProgressiveRenderingEnabled(true)
                .build();

        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(simpleDraweeView.getController())

                .setImageRequest(imageRequest)
                .build();

        final GenericDraweeHierarchyBuilder builder =
                new GenericDraweeHierarchyBuilder(getResources());

        final GenericDraweeHierarchy hierarchy = builder
                .setFadeDuration(0)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ProgressBarDrawable())
                .build();

        simpleDraweeView.setHierarchy(hierarchy);

        simpleDraweeView.setController(controller);

    }


}
