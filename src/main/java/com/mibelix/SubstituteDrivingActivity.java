/*
 * Runs a screen for booking a driver for the user's own car on a map. The user picks a start and a
 * destination from the GPS fix, a keyword search, recent destinations or by dragging markers,
 * enters the car brand and plate, and posts an order to the server at BASE_URL. From onCreate on,
 * a five-second timer polls the server for the user's order and moves the UI between the call
 * panel, the waiting panel with its per-second counter, and the in-service panel with driver,
 * route and fee. The fields poiType, isStartSelected, isEndSelected, currentStartPoi,
 * currentEndPoi and the markers are shared by the search list, the map listeners and the route
 * search, which redraws a single polyline. When polling reports a finished or cancelled order, the
 * order id goes to the application's callback and the activity finishes.
 */
package com.mibelix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import entity.PoiResponse;
import entity.SubstituteDrivingOrder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import util.RecentDestinationUtil;

/**
 * The annotated layout is inflated, and the annotated fields and click handlers are bound, only
 * when onCreate calls inject. No view field below may be used before that call.
 */
@ContentView(R.layout.activity_substitute_driving)
public class SubstituteDrivingActivity extends Activity implements LocationSource {
    /**
     * Root of every server endpoint. onCreate takes it from the "Url" extra or falls back to a
     * built-in default, and each request appends its own path such as /createOrder.
     */
    private String BASE_URL;
    /**
     * Order id sent by the cancel and change-destination requests. It is set from the /createOrder
     * reply and from polling (orderid in state 0, the order info's id in states 2, 3, 4 and 7),
     * and it is handed to the application callback when an order ends.
     */
    private int currentOrderId;
    private String userId;
    private String userName;
    /**
     * Latest successful fix. It stays null until the first one, so until then the locate button
     * does nothing and keyword searches run without a city code.
     */
    private AMapLocation currentAMapLocation;
    /**
     * Cleared after the first successful fix so that the camera is centred on the user only once.
     */
    private boolean isFirstLoc = true;
    /**
     * Most recent keyword query. Search replies whose query differs from this one are dropped as
     * stale.
     */
    private PoiSearch.Query poiSearchQuery;
    private PoiSearch poiSearch;
    private String currentPoiKeyWord;
    @ViewInject(R.id.poi_lv_result)
    private ListView lv_poiResult;//地址检索结果
    private ListViewPoiResultAdapter listViewPoiResultAdapter;
    /**
     * Rows shown by the adapter. The search listener replaces this list object rather than editing
     * it, so the adapter must always read the field afresh.
     */
    private List<PoiResponse> poiList;
    private ListViewPoiResultOnItemClickListener listViewPoiResultOnItemClickListener;
    @ViewInject(R.id.poi_tv_cancel)
    private TextView tv_poiCancel;//取消选择poi
    @ViewInject(R.id.poi_et_keyword)
    private EditText et_poiKeyWord;
    @ViewInject(R.id.subs_driving_ll_poi)
    private LinearLayout ll_poi;
    @ViewInject(R.id.subs_driving_tv_from)
    private TextView tv_from;
    @ViewInject(R.id.subs_driving_tv_destination)
    private TextView tv_destination;

    @ViewInject(R.id.subs_driving_ll_call)
    private LinearLayout ll_callSubsDriving;
    @ViewInject(R.id.subs_driving_ll_changedest)
    private LinearLayout changedest_ll;
    @ViewInject(R.id.subs_driving_tv_changedest_dest)
    private TextView tv_changedestDest;

    @ViewInject(R.id.ll_in_service)
    private LinearLayout ll_inService;
    @ViewInject(R.id.subs_driving_tv_call)
    private TextView tv_callSubsDriving;
    @ViewInject(R.id.rl_calling)
    private RelativeLayout rl_calling;
    @ViewInject(R.id.calling_tv_cancel)
    private TextView tv_callingCancel;
    @ViewInject(R.id.calling_tv_duration)
    private TextView tv_callingDuration;
    @ViewInject(R.id.in_service_tv_change_dest)
    private TextView tv_inServiceChangeDest;
    @ViewInject(R.id.in_service_tv_navi)
    private TextView tv_inServiceNavi;
    @ViewInject(R.id.in_service_tv_cancel)
    private TextView tv_inServiceCancel;
    @ViewInject(R.id.in_service_tv_title)
    private TextView tv_inServiceTitle;
    @ViewInject(R.id.in_service_tv_driver_name)
    private TextView tv_inServiceName;
    @ViewInject(R.id.in_service_tv_driver_age)
    private TextView tv_inServiceAge;
    @ViewInject(R.id.in_service_tv_driver_idnum)
    private TextView tv_inServiceIdNum;
    @ViewInject(R.id.in_service_tv_driver_phone)
    private TextView tv_inServicePhone;
    @ViewInject(R.id.in_service_tv_start)
    private TextView tv_inServiceStart;
    @ViewInject(R.id.in_service_tv_end)
    private TextView tv_inServiceEnd;
    @ViewInject(R.id.in_service_tv_distance)
    private TextView tv_inServiceDistance;
    @ViewInject(R.id.in_service_tv_fee)
    private TextView tv_inServiceFee;
    /**
     * Drives the per-second waiting counter. It is replaced each time a waiting period starts, and
     * cancelled when the order is taken, when it is cancelled, or when the activity is destroyed.
     */
    private Timer callingTimer;
    /**
     * Fires the order-status poll every 5000 ms from onCreate until onDestroy.
     */
    private Timer pollingUserPushDataTimer;
    private MainApplication app;
    private int poiType = 0;//0:正常状态，1:选择起点，2:选择终点，3:服务中，目的地修改
    //车辆信息，保存到SharedPreferences
    @ViewInject(R.id.subs_driving_et_plate)
    private EditText et_plate; //车牌

    @ViewInject(R.id.subs_driving_et_brand)
    private EditText et_brand; //车辆品牌

    /**
     * Set to true once a start exists; the first successful fix sets it, so the GPS position fills
     * the start only if nothing has filled it yet. Both flags must be true before the call button
     * is shown.
     */
    private boolean isStartSelected = false;
    private boolean isEndSelected = false;
    /**
     * Seconds spent waiting, displayed as minutes and seconds. It is reset to 0 when waiting ends
     * because the order was cancelled or taken.
     */
    private int callingCount = 0;
    private int testCount = 0;
    /**
     * Driver phone from the latest poll. The phone button dials it only when it has at least 11
     * characters.
     */
    private String inServiceDriverPhone;
    //高德SDK相关
    @ViewInject(R.id.subs_driving_mv)
    private MapView mMapView;
    private AMap aMap;
    /**
     * Created lazily in activate, then destroyed in deactivate or onDestroy.
     */
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private RouteSearch mRouteSearch;
    /**
     * Only one route line is kept. Each new drive-route result removes this one before drawing its
     * own.
     */
    private Polyline mPolyLine;
    /**
     * The drag listener tells the start and end markers apart by title only, so every marker made
     * for either role uses the same two title strings.
     */
    private Marker startMarker;
    private Marker endMarker;
    /**
     * Replaced on every in-service poll, so it always shows the driver's last reported position.
     */
    private Marker driverMarker;
    /**
     * Trip ends that are sent with the order and used for route search. They are created empty in
     * onCreate so the location and drag handlers always have an object to write into. A search
     * pick, a recent destination or an accepted change replaces the object as a whole.
     */
    private PoiResponse currentStartPoi;
    private PoiResponse currentEndPoi;
    /**
     * Given by the map in activate and cleared in deactivate.
     */
    private OnLocationChangedListener mListener;
    /**
     * Shared by the create and cancel requests. Each callback dismisses whichever dialog was
     * stored here last.
     */
    private ProgressDialog networkRequestDialog;
    private AMapNavi aMapNavi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Binds the annotated views and click handlers. Every view field is null before this line
        // runs.
        x.view().inject(this);

        // Missing extras fall back to fixed values: user id "0" and an empty user name. BASE_URL
        // gets a default root in the same way.
        userId = getIntent().getStringExtra("UserId") == null ? "0" : getIntent().getStringExtra("UserId");
        userName = getIntent().getStringExtra("UserName") == null ? "" : getIntent().getStringExtra("UserName");
        BASE_URL = getIntent().getStringExtra("Url") == null ? "http://192.168.2.144:9887/userorder2" : getIntent().getStringExtra("Url");
        app = (MainApplication) getApplication();
        // Restores the brand and plate that onCallClick saved after its last successful
        // validation, using the same file name and keys.
        SharedPreferences prefs = getSharedPreferences("car", Activity.MODE_PRIVATE);
        String sPlate = prefs.getString("plate", "");//读取数据
        String sBrand = prefs.getString("carBrand", "");//读取数据
        et_brand.setText(sBrand);
        et_plate.setText(sPlate);

        //初始化列表和adapter
        poiList = new ArrayList<>();
        // Empty POIs, so the location listener and the drag handler can set coordinates before any
        // search result is chosen.
        currentStartPoi = new PoiResponse();
        currentEndPoi = new PoiResponse();
        listViewPoiResultAdapter = new ListViewPoiResultAdapter();
        listViewPoiResultOnItemClickListener = new ListViewPoiResultOnItemClickListener();
        lv_poiResult.setAdapter(listViewPoiResultAdapter);
        lv_poiResult.setOnItemClickListener(listViewPoiResultOnItemClickListener);

        // Kept hidden until both ends are selected. dismissPoiSearch and the recent-destination
        // result show it again.
        tv_callSubsDriving.setVisibility(View.GONE);

        // Every text change starts a new keyword search through PoiEditTextWatcher.
        et_poiKeyWord.addTextChangedListener(new PoiEditTextWatcher());
        // Runs once while poiType is still 0. This hides the search panel and shows the call
        // panel, and the call button stays hidden because no end has been chosen yet.
        dismissPoiSearch();
        // The MapView must receive onCreate before getMap is called. The resume, pause, save and
        // destroy overrides below forward the rest of the lifecycle to it.
        mMapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mMapView.getMap();
            UiSettings settings = aMap.getUiSettings();
            //地图设置
            aMap.setLocationSource(this);
            // With this activity as the location source, enabling the my-location layer makes the
            // map call activate, and activate starts the location client.
            settings.setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(true);
            aMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    String markerTitle = marker.getTitle();
                    if ("起点".equals(markerTitle)) {
                        startMarker = marker;
                        currentStartPoi.setLatitude(marker.getPosition().latitude);
                        currentStartPoi.setLongitude(marker.getPosition().longitude);
                        GeocodeSearch geocodeSearch = new GeocodeSearch(SubstituteDrivingActivity.this);
                        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                            @Override
                            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                                    String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                                    currentStartPoi.setTitle(formatAddress);
                                    currentStartPoi.setAddress(formatAddress);
                                    tv_from.setText(formatAddress);
                                }
                            }

                            @Override
                            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                            }
                        });
                        // The reply to this query arrives in onRegeocodeSearched above, which
                        // writes the formatted address into the POI and the start label.
                        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude), 200, GeocodeSearch.AMAP);
                        geocodeSearch.getFromLocationAsyn(query);
                    } else if ("终点".equals(markerTitle)) {
                        endMarker = marker;
                        currentEndPoi.setLatitude(marker.getPosition().latitude);
                        currentEndPoi.setLongitude(marker.getPosition().longitude);
                        GeocodeSearch geocodeSearch = new GeocodeSearch(SubstituteDrivingActivity.this);
                        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                            @Override
                            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                                    String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                                    currentEndPoi.setTitle(formatAddress);
                                    currentEndPoi.setAddress(formatAddress);
                                    tv_destination.setText(formatAddress);
                                }
                            }

                            @Override
                            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                            }
                        });
                        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude), 200, GeocodeSearch.AMAP);
                        geocodeSearch.getFromLocationAsyn(query);
                    }
                }
            });
        }
        // The route listener must be in place before any selection calls startRouteSearch.
        initRouteSearch();
        // Polling starts here whatever the permission state is, and it keeps running for as long
        // as the activity exists.
        pollingUserPushData();
        String[] NEEDED_PERMISSIONS = new String[]{//确保已获得定位权限
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        // Asks for the permissions under request code 1001, and only when at least one of the two
        // location permissions is not granted.
        if (!(checkPermissions(NEEDED_PERMISSIONS))) {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, 1001);
        }
    }


    //dismissPoiSearch
    @Event(type = View.OnClickListener.class
            , value = R.id.poi_tv_cancel)
    private void onPoiCancelClick(View v) {
        // Closes the search without a pick. poiType keeps its value, so after a type-3 search the
        // call panel stays hidden.
        dismissPoiSearch();
    }

    @Event(type = View.OnClickListener.class, value = R.id.subs_driving_tv_from)
    private void onFromClick(View v) {
        // poiType tells the shared item-click listener which role the picked result fills.
        poiType = 1;//起点
        showPoiSearch();
    }

    @Event(type = View.OnClickListener.class, value = R.id.subs_driving_tv_destination)
    private void onDestinationClick(View v) {
        poiType = 2;//终点
        showPoiSearch();
    }

    @Event(type = View.OnClickListener.class, value = R.id.subs_driving_tv_changedest)
    private void onChangeDestPoiClick(View v) {
        poiType = 3;//终点，服务中手动修改目的地
        showPoiSearch();
    }

    @Event(type = View.OnClickListener.class, value = R.id.in_service_tv_change_dest)
    private void onChangeDestInServiceClick(View v) {
        // Only reveals the change-destination row. The search itself starts from that row's own
        // click handler, with poiType 3.
        changedest_ll.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the user id to /getUserOrder and, when boolResult is true, reads state from obj.
     * Network errors and cancellation are ignored.
     */
    public void getUsercurrentOrder() {
        RequestParams params = new RequestParams(BASE_URL + "/getUserOrder");
        params.addParameter("userid", userId);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optBoolean("boolResult")) {
                        JSONObject obj = jsonObject.optJSONObject("obj");
                        int state = obj.optInt("state");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Event(type = View.OnClickListener.class, value = R.id.subs_driving_ll_call)
    private void onCallClick(View v) {
        // Checks run in order: an empty brand first, then the plate length, which must be exactly
        // 7 or 8 characters, so a 6- or 9-character plate fails. Nothing is saved or sent unless
        // both checks pass.
        if (et_brand.getText().toString().length() < 1) {
            showToast("请选择车辆品牌");
        } else if (et_plate.getText().toString().length() != 7 && et_plate.getText().toString().length() != 8) {
            showToast("请填入正确车牌号");
        } else {
            //保存车辆相关信息
            SharedPreferences prefs = getSharedPreferences("car", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();//获取编辑器
            editor.putString("plate", et_plate.getText().toString());
            editor.putString("carBrand", et_brand.getText().toString());
            // commit writes synchronously, so the car values are stored before the request goes
            // out.
            editor.commit();//提交修改
            //保存历史目的地到本地
            RecentDestinationUtil recentDestinationUtil = new RecentDestinationUtil(this);
            // The destination joins the recent list before the order request, so it is kept even
            // if the server refuses the order.
            recentDestinationUtil.addDest(currentEndPoi);

            // Both ends are sent with latitude, longitude and title. The titles, not the address
            // fields, become the start and end addresses on the server.
            RequestParams params = new RequestParams(BASE_URL + "/createOrder");
            params.addParameter("userid", userId);
            params.addParameter("username", userName);
            params.addParameter("startlatitude", currentStartPoi.getLatitude());
            params.addParameter("startlongitude", currentStartPoi.getLongitude());
            params.addParameter("endlongitude", currentEndPoi.getLongitude());
            params.addParameter("endlatitude", currentEndPoi.getLatitude());
            params.addParameter("startaddress", currentStartPoi.getTitle());
            params.addParameter("endaddress", currentEndPoi.getTitle());
            params.addParameter("platenumber", et_plate.getText().toString());
            params.addParameter("carbrand", et_brand.getText().toString());
            // Modal progress dialog. Both onSuccess and onError dismiss it.
            networkRequestDialog = ProgressDialog.show(this, "", "请求呼叫代驾中...");
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    networkRequestDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.optBoolean("boolResult")) {
                            // On success obj holds the new order id, which later cancel and
                            // change-destination requests send.
                            currentOrderId = jsonObject.optInt("obj");
                            tv_callSubsDriving.setVisibility(View.GONE);
                            rl_calling.setVisibility(View.VISIBLE);
                            // Delay 0 and a period of 1000 ms: the label first shows 0 minutes 0
                            // seconds and then counts up, so at callingCount 125 it reads 2
                            // minutes 5 seconds. The TimerTask runs on the timer's thread, so the
                            // label update is posted with runOnUiThread.
                            callingTimer = new Timer();
                            callingTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_callingDuration.setText("等待时长：" + callingCount / 60 + "分" + (callingCount % 60) + "秒");
                                            callingCount++;
                                        }
                                    });
                                }
                            }, 0, 1000);//每1秒执行
                        } else {
                            showToast("请求呼叫代驾失败");
                        }
                    } catch (JSONException e) {
                        // A malformed reply is reported by showing the exception text as a toast.
                        e.printStackTrace();
                        showToast(e.toString());
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    networkRequestDialog.dismiss();
                    showToast("请求服务器异常");

                }

                @Override
                public void onCancelled(CancelledException e) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    @Event(type = View.OnClickListener.class, value = R.id.calling_tv_cancel)
    private void onCallingCancelClick(View v) {
        //取消订单
        RequestParams params = new RequestParams(BASE_URL + "/DeleteOrder");
        // Cancelling while waiting sends only the order id to /DeleteOrder.
        params.addParameter("id", currentOrderId);
        networkRequestDialog = ProgressDialog.show(this, "", "请求取消订单中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                networkRequestDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optBoolean("boolResult")) {
                        // On success the counter stops and resets to 0, the waiting panel closes,
                        // and the call button returns, so the same start and end can be ordered
                        // again.
                        tv_callSubsDriving.setVisibility(View.VISIBLE);
                        callingTimer.cancel();
                        callingCount = 0;
                        rl_calling.setVisibility(View.GONE);
                    } else {
                        showToast("请求取消订单失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(e.toString());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                networkRequestDialog.dismiss();
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Event(type = View.OnClickListener.class, value = R.id.in_service_tv_cancel)
    private void onInServiceCancelClick(View v) {
        // Cancelling from the in-service panel asks for confirmation first. Only the positive
        // button sends the request.
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle("取消订单");
        normalDialog.setMessage("确定取消订单?");
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //取消订单
                        RequestParams params = new RequestParams(BASE_URL + "/DeleteOrder");
                        params.addParameter("id", currentOrderId);
                        networkRequestDialog = ProgressDialog.show(SubstituteDrivingActivity.this, "", "请求取消订单中...");
                        x.http().post(params, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                networkRequestDialog.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    if (jsonObject.optBoolean("boolResult")) {
                                        // Success returns to the order form: the in-service panel
                                        // is hidden and the call panel and call button reappear.
                                        ll_inService.setVisibility(View.GONE);
                                        ll_callSubsDriving.setVisibility(View.VISIBLE);
                                        tv_callSubsDriving.setVisibility(View.VISIBLE);
                                    } else {
                                        showToast("请求取消订单失败");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showToast(e.toString());
                                }
                            }

                            @Override
                            public void onError(Throwable throwable, boolean b) {
                                networkRequestDialog.dismiss();
                                showToast("请求服务器异常");
                            }

                            @Override
                            public void onCancelled(CancelledException e) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                });
        normalDialog.setNegativeButton("关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // 显示
        normalDialog.show();
    }

    @Event(type = View.OnClickListener.class, value = R.id.subs_driving_iv_cur_location)
    private void onLocationIconClick(View v) {
        //尚未定位成功时不移动地图
        if (currentAMapLocation == null) {
            return;
        }
        // Zooms to level 15, then centres on the last fix, giving the same view the first fix
        // sets.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
                currentAMapLocation.getLatitude(),
                currentAMapLocation.getLongitude())));
    }

    @Event(type = View.OnClickListener.class, value = R.id.in_service_tv_navi)
    private void onInServiceNaviClick(View v) {
        // Opens the library's route page towards the trip end. Only the end POI is passed, with
        // null for the start and waypoint arguments. Its coordinates come from currentEndPoi as
        // last set by a search, a drag, a recent pick or an accepted change.
        AmapNaviPage.getInstance().showRouteActivity(SubstituteDrivingActivity.this,
                new AmapNaviParams(null,
                        null,
                        new Poi(currentEndPoi.getTitle(), new LatLng(currentEndPoi.getLatitude(), currentEndPoi.getLongitude()), ""),
                        AmapNaviType.DRIVER
                ), new INaviInfoCallback() {
                    // Every navigation callback is empty, so nothing from the navigation page
                    // flows back into this activity.
                    @Override
                    public void onInitNaviFailure() {

                    }

                    @Override
                    public void onGetNavigationText(String s) {

                    }

                    @Override
                    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

                    }

                    @Override
                    public void onArriveDestination(boolean b) {

                    }

                    @Override
                    public void onStartNavi(int i) {

                    }

                    @Override
                    public void onCalculateRouteSuccess(int[] ints) {

                    }

                    @Override
                    public void onCalculateRouteFailure(int i) {

                    }

                    @Override
                    public void onStopSpeaking() {

                    }

                    @Override
                    public void onReCalculateRoute(int i) {

                    }

                    @Override
                    public void onExitPage(int i) {

                    }

                    @Override
                    public void onStrategyChanged(int i) {

                    }

                    @Override
                    public View getCustomNaviBottomView() {
                        return null;
                    }

                    @Override
                    public View getCustomNaviView() {
                        return null;
                    }

                    @Override
                    public void onArrivedWayPoint(int i) {

                    }
                });
    }

    /**
     * Every 5000 ms, starting at once, posts the user id to /getuserpushdata. The TimerTask only
     * starts the asynchronous request, so a slow reply does not delay the next tick.
     */
    private void pollingUserPushData() {
        pollingUserPushDataTimer = new Timer();
        pollingUserPushDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //向服务器发送userId，获取当前用户是否有待处理订单
                RequestParams params = new RequestParams(BASE_URL + "/getuserpushdata");
                params.addParameter("userid", userId);
                x.http().post(params, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optBoolean("boolResult")) {
                                JSONObject jsonResult = jsonObject.optJSONObject("obj");
                                // orderstate drives three independent checks below. State 1, and
                                // any state not listed, matches none of them and leaves the screen
                                // as it is.
                                int orderState = jsonResult.optInt("orderstate");
                                // State 0 shows the waiting panel and restarts the counter timer.
                                // callingCount is not reset here, so repeated state-0 polls keep
                                // counting from where the previous timer stopped.
                                if (orderState == 0) {
                                    currentOrderId = jsonResult.optInt("orderid");
                                    tv_callSubsDriving.setVisibility(View.GONE);
                                    rl_calling.setVisibility(View.VISIBLE);
                                    if (callingTimer != null) {
                                        callingTimer.cancel();
                                    }
                                    callingTimer = new Timer();
                                    callingTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tv_callingDuration.setText("等待时长：" + callingCount / 60 + "分" + (callingCount % 60) + "秒");
                                                    callingCount++;
                                                }
                                            });
                                        }
                                    }, 0, 1000);//每1秒执行
                                }
                                //0:等待平台分配,//1:等待代驾响应,//2:代驾同意,//3:前往目的地,//4:开始服务,//5:完成服务,//6:取消,//7:代驾不同意
                                if (5 == orderState || 6 == orderState) {
                                    // For a finished or cancelled order, the last known order id
                                    // goes to the callback held by the application and the
                                    // activity closes; onDestroy then stops both timers.
                                    app.getDjCallBack().invoke("" + currentOrderId);
                                    finish();
                                }
                                if (2 == orderState || 3 == orderState || 4 == orderState || 7 == orderState) {//代驾同意;前往目的地;开始服务;司机未接单
                                    // For states 2, 3, 4 and 7, the whole order is rebuilt from
                                    // each reply rather than updated field by field.
                                    SubstituteDrivingOrder order = new SubstituteDrivingOrder();
                                    order.setOrderState(orderState);


                                    // userpushmsg and userpushdriver carry JSON text inside
                                    // strings. Every backslash is removed before parsing. A parse
                                    // failure lands in the catch below and skips this poll's
                                    // update.
                                    String orderinfo = jsonResult.optString("userpushmsg").replace("\\", "");
                                    String driverinfo = jsonResult.optString("userpushdriver").replace("\\", "");
                                    JSONObject jsonOrderInfo = new JSONObject(orderinfo);
                                    JSONObject jsonDriverInfo = new JSONObject(driverinfo);
                                    //代驾的信息
                                    order.setDriverIdNum(jsonDriverInfo.optString("certno"));
                                    // The driver's age is derived from the ID number by
                                    // getAgeByIdNum.
                                    order.setDriverAge(getAgeByIdNum(order.getDriverIdNum()));
                                    order.setDriverLatitude(jsonDriverInfo.optDouble("latitude"));
                                    order.setDriverLongitude(jsonDriverInfo.optDouble("longitude"));
                                    order.setDriverName(jsonDriverInfo.optString("servername"));
                                    order.setDriverPhone(jsonDriverInfo.optString("officephone"));
                                    inServiceDriverPhone = order.getDriverPhone();
                                    //订单的信息
                                    order.setEndAddress(jsonOrderInfo.optString("endaddress"));
                                    order.setEndLatitude(jsonOrderInfo.optDouble("endlatitude"));
                                    order.setEndLongitude(jsonOrderInfo.optDouble("endlongitude"));
                                    order.setId(jsonOrderInfo.optInt("id"));
                                    order.setMileage(jsonOrderInfo.optDouble("mileage"));
                                    order.setStartAddress(jsonOrderInfo.optString("startaddress"));
                                    order.setStartLatitude(jsonOrderInfo.optDouble("startlatitude"));
                                    order.setStartLongitude(jsonOrderInfo.optDouble("startlongitude"));
                                    order.setTotalPrice(jsonOrderInfo.optDouble("totalprice"));
                                    // The id inside the order info becomes currentOrderId, so a
                                    // later cancel or destination change targets the order the
                                    // server reported.
                                    currentOrderId = order.getId();
                                    updateInServiceInfo(order);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {

                    }

                    @Override
                    public void onCancelled(CancelledException e) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }
        }, 0, 5000);
    }

    @Event(type = View.OnClickListener.class, value = R.id.in_service_tv_call)
    private void onDriverPhoneClick(View v) {
        // A null number, or one shorter than 11 characters, does nothing. ACTION_DIAL opens the
        // dialer with the number filled in, and the user still has to place the call.
        if (inServiceDriverPhone != null && inServiceDriverPhone.length() >= 11) {

            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + inServiceDriverPhone);
            intent.setData(data);
            startActivity(intent);
        }
    }

    /**
     * Switches to the in-service panel for a taken order. The change-destination and navigation
     * buttons appear only above state 3 and never for state 7; because polling passes only states
     * 2, 3, 4 and 7, that means state 4.
     */
    private void updateInServiceInfo(SubstituteDrivingOrder order) {
        //0:等待平台分配,//1:等待代驾响应,//2:代驾同意,//3:前往目的地,//4:开始服务,//5:完成服务,//6:取消,//7:代驾不同意
        if (order.getOrderState() > 3 && order.getOrderState() != 7) {
            tv_inServiceChangeDest.setVisibility(View.VISIBLE);
            tv_inServiceNavi.setVisibility(View.VISIBLE);
        } else {
            tv_inServiceChangeDest.setVisibility(View.INVISIBLE);
            tv_inServiceNavi.setVisibility(View.INVISIBLE);
        }
        // The order has been taken, so the waiting counter stops and resets, and the waiting and
        // call panels give way to the in-service panel.
        if (callingTimer != null) {
            callingTimer.cancel();
        }
        callingCount = 0;
        rl_calling.setVisibility(View.GONE);
        ll_callSubsDriving.setVisibility(View.GONE);
        ll_inService.setVisibility(View.VISIBLE);
        // The change-destination row starts out showing the order's current end address.
        tv_changedestDest.setText(order.getEndAddress());
        //更新地图标记点
        // 只需初始化一次 start和end的标记
        if (startMarker == null) {
            // The order's start gets a marker only when none exists yet. If the location fix or a
            // search already placed one, that marker and currentStartPoi stay as they are and the
            // start from the order is not applied.
            startMarker = aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(order.getStartLatitude(), order.getStartLongitude()))
                    .title("起点")
                    .snippet("长按标记点拖拽")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.amap_start))));
            currentStartPoi.setAddress(order.getStartAddress());
            currentStartPoi.setLatitude(order.getStartLatitude());
            currentStartPoi.setLongitude(order.getStartLongitude());
        }
        // The same once-only rule applies to the end marker and currentEndPoi.
        if (endMarker == null) {
            endMarker = aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(order.getEndLatitude(), order.getEndLongitude()))
                    .title("终点")
                    .snippet("长按标记点拖拽")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.amap_end))));

            currentEndPoi.setAddress(order.getEndAddress());
            currentEndPoi.setLatitude(order.getEndLatitude());
            currentEndPoi.setLongitude(order.getEndLongitude());
        }
        //更新代驾位置标记（每次都清除并更新）
        if (driverMarker != null) {
            driverMarker.remove();
        }
        // Added without a title, so dragging or tapping it never matches the start or end branches
        // of the drag listener.
        driverMarker = aMap.addMarker(new MarkerOptions()
                .position(new LatLng(order.getDriverLatitude(), order.getDriverLongitude()))
                .icon(BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_amap_driver))));
        testCount++;
        //更新列表信息
        String title = "代驾服务中";
        // Cancel is hidden by default, and states 3 and 4 keep the default in-service title.
        // Cancel is shown only in states 0, 2 and 7, and state 0 does not arrive here from
        // polling.
        tv_inServiceCancel.setVisibility(View.GONE);
        //0:等待平台分配,//1:等待代驾响应,//2:代驾同意,//3:前往目的地,//4:开始服务,//5:完成服务,//6:取消,//7:代驾不同意
        if (2 == order.getOrderState()) {
            title = "等待司机到达";
            tv_inServiceCancel.setVisibility(View.VISIBLE);
        } else if (order.getOrderState() == 0) {
            title = "等待司机接单";
            tv_inServiceCancel.setVisibility(View.VISIBLE);
        } else if (order.getOrderState() == 7) {
            title = "司机未接单";
            tv_inServiceCancel.setVisibility(View.VISIBLE);
        }
        tv_inServiceTitle.setText(title);
        tv_inServiceName.setText("姓名：" + order.getDriverName());
        tv_inServiceAge.setText("年龄：" + order.getDriverAge());
        // Masks the ID number by dropping its last five characters and appending six asterisks. An
        // 18-character number therefore shows its first 13 characters followed by ******.
        tv_inServiceIdNum.setText("身份证：" + order.getDriverIdNum().substring(0, order.getDriverIdNum().length() - 5) + "******");
        tv_inServicePhone.setText("电话：" + order.getDriverPhone());
        tv_inServiceStart.setText("服务起点：" + order.getStartAddress());
        tv_inServiceEnd.setText("服务终点：" + order.getEndAddress());
        // Mileage and price are printed straight from doubles, so 12 prints as 12.0.
        tv_inServiceDistance.setText("当前里程：" + order.getMileage() + " 公里");
        tv_inServiceFee.setText(order.getTotalPrice() + " 元");
    }

    /**
     * The search panel and the call panel share the screen, so opening one hides the other;
     * dismissPoiSearch reverses this.
     */
    private void showPoiSearch() {
        ll_poi.setVisibility(View.VISIBLE);
        ll_callSubsDriving.setVisibility(View.GONE);
    }

    private void dismissPoiSearch() {
        // Hiding the keyboard needs the window token of the keyword field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(et_poiKeyWord.getWindowToken(), 0); //强制隐藏键盘
        }
        // Clearing the field fires the text watcher with an empty keyword. That starts no search,
        // so the previous results stay in the list.
        et_poiKeyWord.setText("");
        ll_poi.setVisibility(View.GONE);
        if (3 != poiType) { //服务中修改目的地时不显示呼叫面板
            ll_callSubsDriving.setVisibility(View.VISIBLE);
        }
        // Both flags must hold. A start taken from the first fix plus any destination is enough.
        if (isStartSelected && isEndSelected) {
            tv_callSubsDriving.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server to move the end of currentOrderId to pr. Local state changes only when
     * boolResult is true; a refusal keeps the old destination, marker and route and shows the
     * server's desc text.
     */
    private void applyChangeDest(PoiResponse pr) {
        RequestParams params = new RequestParams(BASE_URL + "/changeEndSite");
        params.addParameter("id", currentOrderId);
        params.addParameter("userid", userId);
        params.addParameter("latitude", pr.getLatitude());
        params.addParameter("longitude", pr.getLongitude());
        params.addParameter("endaddress", pr.getTitle());
        // A local dialog, separate from networkRequestDialog, so this request and the create or
        // cancel requests never dismiss each other's dialog.
        final ProgressDialog pd = ProgressDialog.show(this, "", "请求更改目的地中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optBoolean("boolResult")) {
                        showToast("目的地修改成功");
                        // pr itself becomes the end POI. The end marker is rebuilt, the camera
                        // recentred, and a new drive route requested from the current start.
                        currentEndPoi = pr;
                        tv_destination.setText(currentEndPoi.getTitle());
                        tv_destination.setTextColor(getResources().getColor(R.color.colorBlack));
                        isEndSelected = true;
                        if (endMarker != null) {
                            endMarker.remove();
                        }
                        LatLng latLng = new LatLng(pr.getLatitude(), pr.getLongitude());
                        endMarker = aMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title("终点")
                                .snippet("长按标记点拖拽")
                                .draggable(true)
                                .icon(BitmapDescriptorFactory
                                        .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.amap_end))));
                        endMarker.showInfoWindow();
                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                        startRouteSearch();
                    } else {
                        // The server's own reason is shown when it refuses the change.
                        showToast(jsonObject.optString("desc"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("数据解析异常");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });


    }

    @Override
    public void activate(final OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mlocationClient.setLocationListener(new MyAMapLocationListener());

            mLocationOption = new AMapLocationClientOption();
            // High-accuracy mode with address lookup, because the address of a fix becomes the
            // start label. Once-location is off, so fixes repeat every 5000 ms.
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置返回地址信息
            mLocationOption.setNeedAddress(true);
            // 设置持续定位
            mLocationOption.setOnceLocation(false);
            // 设置不允许mock模拟定位
            mLocationOption.setMockEnable(false);
            // 设置定位间隔,单位毫秒
            mLocationOption.setInterval(5000);
            // 单次定位时优先返回最新的定位结果
            mLocationOption.setOnceLocationLatest(true);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    protected void onDestroy() {
        // Releases the map and the location client and cancels both timers. A Timer thread keeps
        // running until it is cancelled, so without these calls polling would go on after the
        // activity is gone.
        super.onDestroy();
        mMapView.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        if (callingTimer != null) {
            callingTimer.cancel();
        }
        if (pollingUserPushDataTimer != null) {
            pollingUserPushDataTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mMapView.onSaveInstanceState(outState);
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes characters 6 to 9 of the ID number as the birth year and subtracts it from the current
     * calendar year. It counts calendar years only, so someone born ten years before the current
     * year is reported as 10 even before their birthday. The number needs at least 10 characters,
     * with digits in that slice.
     */
    private int getAgeByIdNum(String IdNO) {
        String birthYear = IdNO.substring(6, 10);
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        String year = df.format(new Date());
        int age = Integer.parseInt(year) - Integer.parseInt(birthYear);
        return age;
    }

    /**
     * Emits eventName with params to JavaScript listeners through the device event emitter of the
     * given React context.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * A null or empty array means nothing to check, so the result is true. Otherwise every
     * permission is checked, because &= does not stop early, and a single denial makes the result
     * false.
     */
    private boolean checkPermissions(String[] neededPermissions) {
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    /**
     * Tests whether a directory named after the package exists under /data/data. No package
     * manager query is made.
     */
    private boolean isInstallByread(String packageName) {
        return new File("/data/data/" + packageName).exists();
    }

    @Event(type = View.OnClickListener.class, value = R.id.subs_driving_tv_carbrand)
    private void onSelectBrandClick(View v) {
        // Request code 7001 pairs with result code 8001 in onActivityResult, which reads the
        // "brand" extra.
        Intent intent = new Intent(this, CarBrandActivity.class);
        startActivityForResult(intent, 7001);
    }

    @Event(type = View.OnClickListener.class, value = R.id.subs_driving_tv_recent_dest)
    private void onRecentDestClick(View v) {
        // Request code 7002 pairs with result code 8002 and a serialized PoiResponse under "poi".
        Intent intent = new Intent(this, RecentDestinationActivity.class);
        startActivityForResult(intent, 7002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two expected request and result pairs act. A cancelled or any other result
        // changes nothing.
        if (7001 == requestCode && 8001 == resultCode) {
            et_brand.setText(data.getStringExtra("brand"));
        }
        if (7002 == requestCode && 8002 == resultCode) {
            // The recent destination replaces currentEndPoi and goes through the same marker,
            // camera and route steps as a search pick. It then shows the call button if a start
            // also exists.
            currentEndPoi = (PoiResponse) data.getSerializableExtra("poi");
            tv_destination.setText(currentEndPoi.getTitle());
            tv_destination.setTextColor(getResources().getColor(R.color.colorBlack));
            if (endMarker != null) {
                endMarker.remove();
            }
            LatLng latLng = new LatLng(currentEndPoi.getLatitude(), currentEndPoi.getLongitude());
            endMarker = aMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title("终点")
                    .snippet("长按标记点拖拽")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.amap_end))));
            endMarker.showInfoWindow();
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            isEndSelected = true;
            if (isStartSelected && isEndSelected) {
                tv_callSubsDriving.setVisibility(View.VISIBLE);
            }
            startRouteSearch();
        }
    }

    /**
     * Converts the library's POI items into PoiResponse rows for the list. A non-success code or a
     * missing query leaves the current list untouched.
     */
    private class MyPoiSearchedListener implements PoiSearch.OnPoiSearchListener {
        @Override
        public void onPoiSearched(PoiResult poiResult, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                if (poiResult != null && poiResult.getQuery() != null) {
                    //搜索poi的结果
                    if (poiResult.getQuery().equals(poiSearchQuery)) {
                        //取得搜索到的poiitems
                        List<PoiItem> poiItems = poiResult.getPois();

                        // Only the reply for the latest query gets here. Replies to earlier
                        // keystrokes that arrive late are dropped by the equals check above.
                        List<PoiResponse> list = new ArrayList<>();
                        for (PoiItem poiItem : poiItems) {
                            PoiResponse poiResponse = new PoiResponse();
                            LatLonPoint latLonPoint = poiItem.getLatLonPoint();
                            poiResponse.setLatitude(latLonPoint.getLatitude());
                            poiResponse.setLongitude(latLonPoint.getLongitude());
                            poiResponse.setTitle(poiItem.getTitle());
                            // The item's snippet becomes the address line shown under the title.
                            poiResponse.setAddress(poiItem.getSnippet());
                            list.add(poiResponse);
                        }
                        // Assigns a new list and then notifies; the adapter reads poiList on every
                        // call, so it sees the new rows.
                        poiList = list;
                        listViewPoiResultAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {

        }
    }

    //PoiEditTextWatcher
    private class PoiEditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Runs on every edit, so each keystroke issues its own search, and MyPoiSearchedListener
         * keeps only the reply to the last one. An empty keyword starts no search.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String keyword = et_poiKeyWord.getText().toString();
            currentPoiKeyWord = keyword;
            if (keyword != null && !"".equals(keyword)) {
                //尚未定位成功时不限定城市
                String cityCode = currentAMapLocation == null ? "" : currentAMapLocation.getCityCode();
                // Empty type filter, page size 10 and page 0, so at most ten results show and no
                // further pages are fetched.
                poiSearchQuery = new PoiSearch.Query(keyword, "", cityCode);
                poiSearchQuery.setPageSize(10);
                poiSearchQuery.setPageNum(0);

                // A fresh PoiSearch is made for each keystroke, each bound to its own query and
                // listener.
                poiSearch = new PoiSearch(SubstituteDrivingActivity.this, poiSearchQuery);
                poiSearch.setOnPoiSearchListener(new MyPoiSearchedListener());
                poiSearch.searchPOIAsyn();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    //ListViewPoiResultAdapter
    private class ListViewPoiResultAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(SubstituteDrivingActivity.this);

        @Override
        public int getCount() {
            // Reads the field on every call, so a replaced poiList is picked up after
            // notifyDataSetChanged.
            return poiList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            View itemView = mInflater.inflate(R.layout.item_lv_poi_result, null);
            TextView itemLvPoiResultTitle = (TextView) itemView.findViewById(R.id.item_lv_poi_result_tv_title);
            TextView itemLvPoiResultAddress = (TextView) itemView.findViewById(R.id.item_lv_poi_result_tv_address);
            itemLvPoiResultTitle.setText(poiList.get(position).getTitle());
            itemLvPoiResultAddress.setText(poiList.get(position).getAddress());
            return itemView;
        }
    }

    //ListViewPoiResultOnItemClickListener
    private class ListViewPoiResultOnItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * position indexes poiList as it is displayed. poiType, set by whichever field opened the
         * search, decides whether the result becomes the start, the end, or a proposed destination
         * change during service.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
            String markerDesc = "";
            int iconId = 0;
            if (poiType == 1) {
                //起点
                currentStartPoi = poiList.get(position);
                tv_from.setText(currentStartPoi.getTitle());
                tv_from.setTextColor(getResources().getColor(R.color.colorBlack));
                isStartSelected = true;
                markerDesc = "起点";
                // The old start marker is removed here. Its replacement is added in the common
                // part below.
                if (startMarker != null) {
                    startMarker.remove();
                }
                iconId = R.drawable.amap_start;
            } else if (poiType == 2) {
                //终点
                currentEndPoi = poiList.get(position);
                tv_destination.setText(currentEndPoi.getTitle());
                tv_destination.setTextColor(getResources().getColor(R.color.colorBlack));
                isEndSelected = true;
                markerDesc = "终点";
                if (endMarker != null) {
                    endMarker.remove();
                }
                iconId = R.drawable.amap_end;
            } else if (3 == poiType) {
                // Type 3 changes nothing locally yet: the row shows the proposed place and the
                // dialog decides.
                tv_changedestDest.setText(poiList.get(position).getTitle());
                AlertDialog.Builder builder = new AlertDialog.Builder(SubstituteDrivingActivity.this);
                builder.setTitle("提示：");
                builder.setMessage("确定更改目的地为：" + poiList.get(position).getTitle() + " 吗?");
                builder.setCancelable(true);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // poiList is read again when the button is pressed. Dismissing the search
                        // only clears the keyword, which starts no search, so the entry at
                        // position is still the one named in the dialog.
                        applyChangeDest(poiList.get(position));
                        changedest_ll.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changedest_ll.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // 标记和路线在确认后由applyChangeDest更新
                dismissPoiSearch();
                // Returns before the common marker and route code below, which serves only types 1
                // and 2.
                return;
            }
            //公共部分
            LatLng latLng = new LatLng(poiList.get(position).getLatitude(), poiList.get(position).getLongitude());
            // Made draggable and given the role title so that the drag listener can tell start
            // from end.
            Marker marker = aMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(markerDesc)
                    .snippet("长按标记点拖拽")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(BitmapFactory.decodeResource(getResources(), iconId))));
            if (poiType == 1) {
                startMarker = marker;
                startMarker.showInfoWindow();
            } else if (poiType == 2) {
                endMarker = marker;
                endMarker.showInfoWindow();
            }
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));

            // Closes the search before routing. startRouteSearch uses whichever start and end are
            // current, so choosing the destination first routes from the start taken from the
            // location fix.
            dismissPoiSearch();
            startRouteSearch();
        }
    }

    private class MyAMapLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Error code 0 means success. Any other code logs the code and its info and puts the
            // gray prompt back in the start label.
            if (aMapLocation.getErrorCode() == 0) {
                currentAMapLocation = aMapLocation;
                // Only the first fix moves the camera, so later fixes every five seconds don't
                // pull the map away from where the user has panned.
                if (isFirstLoc) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
                            aMapLocation.getLatitude(),
                            aMapLocation.getLongitude())));
                    isFirstLoc = false;
                }
                if (!isStartSelected) {
                    //如果尚未选好起点，则直接以当前位置作为起点
                    tv_from.setText(aMapLocation.getAddress());
                    tv_from.setTextColor(getResources().getColor(R.color.colorBlack));
                    // Copies the fix into the existing currentStartPoi, with the fix's address as
                    // both title and address, so an order placed now sends that address.
                    currentStartPoi.setLatitude(aMapLocation.getLatitude());
                    currentStartPoi.setLongitude(aMapLocation.getLongitude());
                    currentStartPoi.setTitle(aMapLocation.getAddress());
                    currentStartPoi.setAddress(aMapLocation.getAddress());
                    if (startMarker != null) {
                        startMarker.remove();
                    }
                    startMarker = aMap.addMarker(new MarkerOptions()
                            .position(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()))
                            .title("起点")
                            .snippet("长按标记点拖拽")
                            .draggable(true)
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.amap_start))));
                    startMarker.showInfoWindow();
                    // From here on the fix no longer overwrites the start. Only dragging the
                    // marker or a search pick can change it later.
                    isStartSelected = true;
                }
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                // On a failed fix the start label returns to its gray prompt.
                tv_from.setText("您要在哪上车");
                tv_from.setTextColor(getResources().getColor(R.color.colorGray));
            }
        }
    }

    /**
     * Creates the single RouteSearch whose listener draws every drive route. Only the drive
     * callback does anything.
     */
    private void initRouteSearch() {
        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {

            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int rCode) {
                if (AMapException.CODE_AMAP_SUCCESS == rCode) {
                    // Every point of every step of every path is appended to one list in order, so
                    // several returned paths are drawn as one line.
                    List<DrivePath> path = driveRouteResult.getPaths();
                    List<LatLng> list = new ArrayList<>();
                    for (DrivePath mDrivePath : path) {
                        List<DriveStep> step = mDrivePath.getSteps();
                        for (DriveStep mDriveStep : step) {
                            List<LatLonPoint> steplist = mDriveStep.getPolyline();
                            for (LatLonPoint mLatLonPoint : steplist) {
                                list.add(new LatLng(
                                        mLatLonPoint.getLatitude(),
                                        mLatLonPoint.getLongitude()));
                            }
                        }
                    }
                    if (aMap != null) {
                        if (mPolyLine != null) {
                            mPolyLine.remove();
                        }
                        // Drawn 30 wide in the blue colour resource. The previous line was removed
                        // just before, so only one route is on the map.
                        mPolyLine = aMap.addPolyline(new PolylineOptions()
                                .addAll(list)
                                .width(30)
                                .color(getResources().getColor(R.color.blue)));
                        // The camera fits all route points with 200 padding, overriding any
                        // earlier centring on a marker.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (int j = 0; j < list.size(); j++) {
                            builder.include(list.get(j));
                        }
                        aMap.moveCamera(CameraUpdateFactory
                                .newLatLngBounds(builder.build(), 200));
                    }
                }
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

            }
        });
    }

    /**
     * Requests a drive route from currentStartPoi to currentEndPoi. The listener set in
     * initRouteSearch draws the result asynchronously.
     */
    private void startRouteSearch() {
        if (currentStartPoi != null && currentEndPoi != null) {
            LatLonPoint startPoint = new LatLonPoint(currentStartPoi.getLatitude(), currentStartPoi.getLongitude());
            LatLonPoint endPoint = new LatLonPoint(currentEndPoi.getLatitude(), currentEndPoi.getLongitude());
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);

            // Mode argument 0, with no waypoints, no avoid areas and an empty avoid-road name.
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 0,
                    null, null, "");
            if (mRouteSearch != null) {
                mRouteSearch.calculateDriveRouteAsyn(query);
            }
        }
    }

}
