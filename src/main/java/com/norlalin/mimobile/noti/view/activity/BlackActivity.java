/*
 * Shows the signed-in account's blacklist fetched from a remote service, and lets the user add a
 * number through a bottom input dialog or remove one from a row's delete control. initData builds
 * both dialogs and runs the first fetch, which also attaches the adapter and the delete listener.
 * Later refreshes go through loadBlackList, which refills the same blackList instance the adapter
 * was given. Each add or remove shows a non-cancelable loading dialog that the reply path closes,
 * either directly or once the follow-up reload answers. inputDialog is created in initViews and
 * sized in initData, so initData depends on initViews having run first.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.base.ServiceCreator;
import com.norlalin.mimobile.noti.model.entity.GETBlackListEntity;
import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.net.BlackListOperateApi;
import com.norlalin.mimobile.noti.net.BlackListQueryApi;
import com.norlalin.mimobile.noti.view.adapter.BlackListAdapter;
import com.norlalin.mimobile.noti.view.dialog.AddBlacklistDialog;

import java.util.ArrayList;
import java.util.List;

public class BlackActivity extends BaseActivity implements View.OnClickListener {

    private TextView backText;
    private ImageView addButton;
    private ListView listView;
    private LinearLayout emptyLayout;
    private AddBlacklistDialog inputDialog;
    private Dialog loadingDialog;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;
    private BlackListAdapter adapter;

    /**
     * Handed to BlackListAdapter and afterwards only cleared and refilled, never reassigned, with
     * notifyDataSetChanged after each change.
     */
    private List<GETBlackListEntity.blackList> blackList = new ArrayList<>();

    /**
     * Re-fetches the blacklist for the current user id and the stored number, replaces the list
     * contents and toggles between the list and the empty layout. The adapter may be created here,
     * but it is attached to the ListView only in initData's first load.
     */
    private void loadBlackList() {
        BlackListQueryApi blackListQueryApi = ServiceCreator.createService("https://service.example/", BlackListQueryApi.class);
        blackListQueryApi.getBlackList(XiaomiAccount.getInstance().getUserIdBlocking(), NumSp.getNum()).enqueue(new Callback<GETBlackListEntity>() {
            @Override
            public void onResponse(Call<GETBlackListEntity> call, Response<GETBlackListEntity> response) {
                // A null body leaves the list as it was and only closes the loading dialog.
                GETBlackListEntity getBlackListEntity = response.body();
                if (getBlackListEntity != null){
                    if (adapter==null){
                        adapter=new BlackListAdapter(activity,blackList);
                    }
                    // Clear before addAll so a reply replaces the contents: holding 2 entries and
                    // receiving 3 leaves 3, not 5. The size check only skips clearing a list that
                    // is already empty.
                    if (blackList.size()!=0){
                        blackList.clear();
                    }
                    blackList.addAll(getBlackListEntity.getBlackList());
                    // Zero fetched entries hides the ListView and shows the empty layout instead.
                    if (blackList.size()==0){
                        listView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }else {
                        listView.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Dismiss only once the reply is in, so the spinner covers the whole add or
                // remove plus refresh.
                if (loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<GETBlackListEntity> call, Throwable t) {
                // On a network failure the list stays as it was; only the spinner is closed.
                Toast.makeText(activity, "网络访问错误", Toast.LENGTH_SHORT).show();
                if (loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_black;
    }

    @Override
    public void initViews() {
        backText=findViewById(R.id.back_black);
        addButton=findViewById(R.id.add_black);
        listView=findViewById(R.id.lv_black);
        emptyLayout=findViewById(R.id.noMessage_black);

        backText.setOnClickListener(this);
        addButton.setOnClickListener(this);

        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setDivider(null);

        // The OK button sends an add request for the typed number and, depending on the reply,
        // refreshes the list or reports why nothing changed.
        inputDialog=new AddBlacklistDialog(BlackActivity.this);
        inputDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number=inputDialog.getNumber();
                inputDialog.dismiss();
                // The spinner goes up before the request, and the branch that finishes the
                // operation takes it down.
                loadingDialog.show();
                loadingAnimation.start();
                if (number!=null){
                    BlackListOperateApi addBlackListApi = ServiceCreator.createService("https://service.example/", BlackListOperateApi.class);
                    // operation "1" adds the number to the blacklist
                    addBlackListApi.operateBlackList(number,
                            XiaomiAccount.getInstance().getUserIdBlocking(),
                            NumSp.getNum(),
                            "1").enqueue(new Callback<GetCountryCodeEntity>() {
                        @Override
                        public void onResponse(Call<GetCountryCodeEntity> call, Response<GetCountryCodeEntity> response) {
                            GetCountryCodeEntity addResult = response.body();
                            // "0000" shows the success toast and calls loadBlackList, which closes
                            // the spinner after the refresh. "0002" shows the already-listed toast
                            // and any other code the failure toast; both close the spinner here. A
                            // missing body or code closes it with no message.
                            if (addResult!=null&&addResult.getResCode()!=null){
                                if ("0000".equals(addResult.getResCode())){
                                    Toast.makeText(activity, "添加黑名单成功", Toast.LENGTH_SHORT).show();
                                    loadBlackList();
                                }else if ("0002".equals(addResult.getResCode())){
                                    Toast.makeText(activity, "该号码已在你的黑名单中，无需重复添加", Toast.LENGTH_SHORT).show();
                                    if (loadingDialog.isShowing()){
                                        loadingDialog.dismiss();
                                    }
                                }else{
                                    Toast.makeText(activity, "添加黑名单失败", Toast.LENGTH_SHORT).show();
                                    if (loadingDialog.isShowing()){
                                        loadingDialog.dismiss();
                                    }
                                }
                            }else {
                                if (loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<GetCountryCodeEntity> call, Throwable t) {
                            Toast.makeText(activity, "网络访问失败", Toast.LENGTH_SHORT).show();
                            // Dismissed without the isShowing check the other branches use.
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initData() {
        // Anchors the input dialog to the bottom of the screen and stretches it to the full
        // display width.
        inputDialog.getWindow().setGravity(Gravity.BOTTOM);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = inputDialog.getWindow().getAttributes();
        params.width = display.getWidth();
        inputDialog.getWindow().setAttributes(params);

        // Not cancelable, so the back key cannot close the spinner while a request is still
        // pending.
        loadingDialog=new Dialog(BlackActivity.this,R.style.dialog_style);
        loadingDialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog's content root is sized to the full screen size read from the application's
        // window manager.
        ViewGroup rootView = loadingDialog.getWindow().getDecorView().findViewById(android.R.id.content);
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point point = new Point();
        d.getSize(point);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(point.x,point.y));
        // Inflated against rootView only for its layout params; the view is attached afterwards by
        // setContentView with MATCH_PARENT.
        View view = inflater.inflate(R.layout.dialog_layout, rootView, false);
        loadingImage=view.findViewById(R.id.loading_setting);
        // The loading_setting image must carry an AnimationDrawable, or this cast throws
        // ClassCastException.
        loadingAnimation=(AnimationDrawable)loadingImage.getDrawable();
        loadingDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        BlackListQueryApi blackListQueryApi = ServiceCreator.createService("https://service.example/", BlackListQueryApi.class);
        // First load: fills the list the same way as loadBlackList, then attaches the adapter and
        // installs the delete handler. Its failure path only toasts, because no spinner is showing
        // yet.
        blackListQueryApi.getBlackList(XiaomiAccount.getInstance().getUserIdBlocking(), NumSp.getNum()).enqueue(new Callback<GETBlackListEntity>() {
            @Override
            public void onResponse(Call<GETBlackListEntity> call, Response<GETBlackListEntity> response) {
                GETBlackListEntity getBlackListEntity = response.body();
                if (getBlackListEntity != null){
                    if (blackList.size()!=0){
                        blackList.clear();
                    }
                    blackList.addAll(getBlackListEntity.getBlackList());
                    if (blackList.size()==0){
                        listView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }else {
                        listView.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                    }
                    if (adapter==null){
                        adapter=new BlackListAdapter(activity,blackList);
                    }
                    if (blackList!=null){
                        listView.setAdapter(adapter);
                        // The delete handler expects the clicked view's tag to hold the row's
                        // entry and sends a remove request for that entry's phone number.
                        adapter.setOnDeleteListener(new BlackListAdapter.OnDeleteListener() {
                            @Override
                            public void onDeleteClick(View v) {
                                final GETBlackListEntity.blackList entry = (GETBlackListEntity.blackList) v.getTag();
                                loadingDialog.show();
                                loadingAnimation.start();
                                BlackListOperateApi deleteBlackListApi = ServiceCreator.createService("https://service.example/", BlackListOperateApi.class);
                                // operation "2" removes the number from the blacklist
                                deleteBlackListApi.operateBlackList(entry.getBlackPhoneNo(),
                                        XiaomiAccount.getInstance().getUserIdBlocking(),
                                        NumSp.getNum(),
                                        "2").enqueue(new Callback<GetCountryCodeEntity>() {
                                    @Override
                                    public void onResponse(Call<GetCountryCodeEntity> call, Response<GetCountryCodeEntity> response) {
                                        GetCountryCodeEntity removeResult = response.body();
                                        if (removeResult!=null&&removeResult.getResCode()!=null){
                                            if ("0000".equals(removeResult.getResCode())){
                                                Toast.makeText(activity, "移除黑名单成功", Toast.LENGTH_SHORT).show();
                                                // The row goes only once the server confirms; on
                                                // failure it stays listed.
                                                blackList.remove(entry);
                                                // After the local removal, loadBlackList re-syncs
                                                // with the server and closes the spinner when it
                                                // answers.
                                                adapter.notifyDataSetChanged();
                                                loadBlackList();
                                            }else{
                                                Toast.makeText(activity, "移除黑名单失败", Toast.LENGTH_SHORT).show();
                                                if (loadingDialog.isShowing()){
                                                    loadingDialog.dismiss();
                                                }
                                            }
                                        }else {
                                            if (loadingDialog.isShowing()){
                                                loadingDialog.dismiss();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<GetCountryCodeEntity> call, Throwable t) {
                                        Toast.makeText(activity, "网络访问失败", Toast.LENGTH_SHORT).show();
                                        loadingDialog.dismiss();
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<GETBlackListEntity> call, Throwable t) {
                Toast.makeText(activity, "网络访问错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen and the add icon opens the bottom input dialog.
        if (R.id.back_black==v.getId()){
            finish();
        }
        if (R.id.add_black==v.getId()){
            inputDialog.show();
        }
    }
}
