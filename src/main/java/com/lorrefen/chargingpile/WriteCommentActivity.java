/*
 * Builds the screen where a user reviews a charging station with body text, a star rating,
 * selectable tags and up to five pictures. The station comes from `StationBeanManager` using the
 * "station_bean" intent extra. The screen closes at once if no station is found. Submitting hands
 * everything to `UserBean.api.comment` and shows a progress dialog. The outcome comes back as
 * EventBus events that close the dialog, and on success also close the screen. Tag choices come
 * from the server without blocking the screen, and each selected tag is written into the text
 * field.
 */
package com.lorrefen.chargingpile;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.lorrefen.chargingpile.data.CommentBean;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.EditTextWithTag;
import com.lorrefen.chargingpile.widget.ImageAddAdapter;
import com.lorrefen.chargingpile.widget.ImageGridView;
import com.lorrefen.chargingpile.widget.ModelDialog;
import com.lorrefen.chargingpile.widget.SelectableTagsLayout;
import com.lorrefen.chargingpile.widget.ToastCenter;
import com.lorrefen.utils.evserver.EVClient;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

public class WriteCommentActivity extends BaseActivity {

    private static final String TAG="WriteCommentActivity";
    /**
     * Resolved in `onCreate`. Its operator and station IDs identify the target of the submitted
     * comment.
     */
    private StationBean mBean ;
    private EditTextWithTag mContent;
    private TextView mTvRestWords ;
    /**
     * One limit serves three places: the remaining-characters counter, the size check when a tag
     * is inserted, and the over-limit toast.
     */
    private static final int MAX_WORDS = 120 ;

    /**
     * Passed to the image adapter as the largest number of pictures it accepts.
     */
    private static final int MAX_IMG_COUNT = 5 ;

    /**
     * Stays null until the first submit. The event handlers check for null before dismissing it.
     */
    private AlertDialog mDialog = null ;
    private ImageAddAdapter mAdapter ;

    private TextView mMarkDisplay ;
    private SimpleRatingBar mRatingBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_comment);
        mBean = StationBeanManager.giveMe(getIntent().getStringExtra("station_bean"));
        // Without the early return, the later calls on `mBean` would run on a missing station, and
        // the EventBus registration would still happen.
        if(mBean == null){
            finish();
            return;
        }
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        ImageView backBtn = (ImageView) findViewById(R.id.iv_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WriteCommentActivity.this.finish();
            }
        });

        mTvRestWords = (TextView)findViewById(R.id.tv_comment_rest_words);
        mTvRestWords.setText("还可以输入"+MAX_WORDS+"字");

        mContent = (EditTextWithTag)findViewById(R.id.et_comment);
        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The counter is the limit minus the current text length. For example, 30
                // characters shows 120 - 30 = 90.
                int restWords = MAX_WORDS-s.length();
                mTvRestWords.setText("还可以输入"+restWords+"字");
            }
        });

        mMarkDisplay = (TextView)findViewById(R.id.tv_mark_display);
        mRatingBar = (SimpleRatingBar)findViewById(R.id.rating_bar);
        mRatingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                // The displayed value is read back from the bar and formatted to one decimal. For
                // example, 3.5 shows as "3.5分".
                mMarkDisplay.setText(String.format("%.1f分",mRatingBar.getRating()));
            }
        });
        // The listener fires only on later changes, so the starting rating is shown here once.
        mMarkDisplay.setText(String.format("%.1f分",mRatingBar.getRating()));



        TextView commitBtn = (TextView) findViewById(R.id.tv_btn_post_comment);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = mContent.getText().toString();
                // Only an empty body is refused. The rating and pictures are sent as they are,
                // whatever they hold.
                if(text.length()==0){
                    Toast.makeText(WriteCommentActivity.this, "请输入正文内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // `mAdapter` is assigned further down in `onCreate`, but this click can only
                // happen after `onCreate` has finished, so the adapter exists by then.
                UserBean.api.comment(mBean.getOperatorID(), mBean.getStationID(), mRatingBar.getRating(),
                        text,mAdapter.getResult());
                // The dialog opens after the request is issued. It is closed only by `onFailed` or
                // `onSucceed`, so those events must arrive for it to go away.
                mDialog = ModelDialog.show(WriteCommentActivity.this, "正在提交");
            }
        });

        TextView commentNotice = (TextView)findViewById(R.id.tv_comment_notice);
        commentNotice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //打开网页
                Intent intent = new Intent(WriteCommentActivity.this, WebViewActivity.class);
                intent.putExtra("url","https://evserver.example:8090/evuser/v001/comment_notice");
                startActivity(intent);
            }
        });

        ImageGridView imageGridView = (ImageGridView) findViewById(R.id.igv_comment_pics);
        mAdapter = new ImageAddAdapter(this,MAX_IMG_COUNT,null);
        imageGridView.setAdapter(mAdapter);
        imageGridView.setOnItemClickListener(mAdapter);

        final SelectableTagsLayout tagsLayout = (SelectableTagsLayout)findViewById(R.id.stl_comment_tags);
        // The response may arrive on a worker thread. That is why the tag layout is updated inside
        // `runOnUiThread`.
        CommentBean.api.getCommentTags(new EVClient.Response(){
			@Override
			public void onSuccess(String cookie, final Object data) {
				WriteCommentActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try {
							ArrayList<String> list = new ArrayList<String>();
							// Each array element is read as a string in order. Any parse or cast
							// error is swallowed, and the layout then keeps its previous tags.
							JSONArray array = (JSONArray)data;
							for(int i=0;i<array.length();i++){
								list.add(array.getString(i));
							}
							tagsLayout.newTags(list,-1);
						}catch(Exception e){}
					}
				});
			}
			// A failed tag request leaves the tag layout as it was.
			@Override
			public void onFailure(String cookie, String error) {
			}
        });

        tagsLayout.setOnChangeListener(new SelectableTagsLayout.OnChangeListener() {
            @Override
            public void onChange(View child, CharSequence tag, boolean state) {
                try {
                    // On selection, `addTag` returns an index, which is stored on the tag's view.
                    // On deselection that stored index is read back so `removeTag` removes the
                    // same insertion.
                    if (state) {
                        int index = mContent.addTag(tag, MAX_WORDS);
                        child.setTag(Integer.valueOf(index));
                        // A negative index means the tag would push the text past `MAX_WORDS`. The
                        // user sees a toast, and the negative value is still stored on the view.
                        if (index < 0) {
                            Toast.makeText(WriteCommentActivity.this, "不能超过"+MAX_WORDS+"字符", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Any exception here, such as a view with no stored index, is caught below
                        // and ignored.
                        int index = ((Integer) child.getTag()).intValue();
                        mContent.removeTag(index);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Registration comes last, so the `@Subscribe` handlers only start receiving events once
        // the screen is fully set up. It is paired with the unregister in `onDestroy`.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results reach the activity, not the adapter, so they are passed on to the
        // image adapter here.
        mAdapter.onRequestPermissionsResult(requestCode,permissions,grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started for picture picking are likewise passed on to the adapter.
        mAdapter.onActivityResult(requestCode, resultCode, data);
    }

    private SpannableStringBuilder notice(){
        final String spannableShop = "评论须知\n";
        SpannableStringBuilder shopContent = new SpannableStringBuilder();
        shopContent.append(spannableShop);
        // Each span runs from 0 to length - 1, so the bold, size and black styling cover the title
        // text but not its trailing newline.
        shopContent.setSpan(new StyleSpan(Typeface.BOLD),0,shopContent.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        shopContent.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.dp_14)),0,shopContent.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        shopContent.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")),0,shopContent.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        final String one = "一、发表评论的条件:\n" +
        		"1. 注册用户，同一电站，每人每天只能发表一条评论。\n" +
        		"2. 订单用户，通过订单页面的评论按钮也可以发表评论。\n" +
        		"\n" +
        		"\n" +
        		"二、用户不得在本评论区发布含有下列内容之一的信息：\n" +
        		"（1）违反宪法确定的基本原则的；\n" +
        		"（2）危害国家安全，泄露国家秘密，颠覆国家政权，破坏国家统一的；\n" +
        		"（3）损害国家荣誉和利益，攻击党和政府的；\n" +
        		"（4）煽动民族仇恨、民族歧视，破坏民族团结的；\n" +
        		"（5）破坏国家、地区间友好关系的；\n" +
        		"（6）违背中华民族传统美德、社会公德、伦理道德、以及社会主义精神文明的；\n" +
        		"（7）破坏国家宗教政策，宣扬邪教和封建迷信的；\n" +
        		"（8）散布谣言或不实消息，扰乱社会秩序，破坏社会稳定的；\n" +
        		"（9）煽动、组织、教唆恐怖活动，非法集会、结社、游行、示威、聚众扰乱社会秩序的；\n" +
        		"（10）散布淫秽、色情、赌博、暴力、恐怖或者教唆犯罪的；\n" +
        		"（11）侮辱或诽谤他人，侵害他人合法权益的；\n" +
        		"（12）侵犯他人肖像权、姓名权、名誉权、隐私权或其他人身权利的；\n" +
        		"（13）使用漫骂、辱骂、中伤、恐吓、诅咒等不文明语言的；\n" +
        		"（14）以非法民间组织名义活动的；\n" +
        		"（15）侵犯他人著作权等合法权益的；\n" +
        		"（16）含有法律、行政法规禁止的其他内容的。";
        // The rules text is appended after the spans are set, so it keeps the default style.
        shopContent.append(one);
        return shopContent;
    }

    @Subscribe
    public void onFailed(final UserBean.CommentFailedEvent event) {
        // EventBus may deliver on a background thread, so the toast and the dialog dismissal run
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WriteCommentActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                if(mDialog!=null){
                    mDialog.dismiss();
                }
            }
        });
    }

    @Subscribe
    public void onSucceed(final UserBean.CommentSucceedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastCenter.make(WriteCommentActivity.this,"评论成功", Toast.LENGTH_SHORT,0).show();
                if(mDialog!=null){
                    mDialog.dismiss();
                }
                // The screen closes only on success. On failure it stays open with the text kept,
                // so the user can submit again.
                WriteCommentActivity.this.finish();
            }
        });
    }
}
