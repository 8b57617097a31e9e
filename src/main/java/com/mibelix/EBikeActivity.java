/*
 * Drives the e-bike rental screen: an AMap map showing the user's location, clustered bikes and
 * electronic fence polygons, plus the scan, unlock, temporary lock, return and pay flow. The first
 * successful location fix triggers getEBikeList and getPolygon. Bike data goes into a cluster
 * overlay, while fence geometry is stored in shared coordinate lists that the draw methods turn
 * into polygons, kept in polygon lists so they can be removed and redrawn. Each user action posts
 * to baseUrl plus an endpoint through xUtils and reacts in the callback, showing a toast on
 * failure. queryOrder runs on every resume, rebuilds the riding panel from the server's order
 * state and stores the order that queryFees and endRide later read.
 */
package com.mibelix;

import Cluster.ClusterOverlay;
import Cluster.ClusterRender;
import Cluster.RegionItem;

import CustomView.MyProgressDialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.yzq.zxinglibrary.android.CaptureActivity;

import entity.EBike;
import entity.EBikeOrder;
import entity.EBikeSettlement;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import util.ReDrawPolygonCallback;

/**
 * The layout is bound by xUtils, so the view fields below stay null until x.view().inject(this)
 * runs in onCreate.
 */
@ContentView(R.layout.activity_ebike_map)
public class EBikeActivity extends Activity implements LocationSource,ClusterRender {

    /**
     * The map view must receive the activity's lifecycle calls (onCreate, onResume, onPause,
     * onSaveInstanceState, onDestroy), which the overrides in this class forward to it.
     */
    @ViewInject(R.id.ebike_map_mv)
    private MapView mMapView;
    /**
     * Taken from mMapView once in onCreate; every marker, polygon and camera move in this class
     * goes through this instance.
     */
    private AMap aMap;

    // 控件
    @ViewInject(R.id.ebike_ll_ridding)
    private LinearLayout ll_ridding;
    @ViewInject(R.id.ebike_tv_ridding_plate)
    private TextView tv_riddingPlate;
    @ViewInject(R.id.ebike_ll_start_ride_top)
    private LinearLayout ll_startRideTop;
    @ViewInject(R.id.ebike_tv_start_ride_desc)
    private TextView tv_startRideDesc;
    @ViewInject(R.id.ebike_ll_scan_unlock)
    private LinearLayout ll_scanUnlock;
    @ViewInject(R.id.ebike_ll_start_ride)
    private LinearLayout ll_startRide;
    @ViewInject(R.id.ebike_iv_start_ride)
    private ImageView iv_startRide;
    @ViewInject(R.id.ebike_tv_end_ride)
    private TextView tv_endRide;
    @ViewInject(R.id.ebike_tv_temporary_lock)
    private TextView tv_temporaryLock;
    @ViewInject(R.id.ebike_tv_temporary_unlock)
    private TextView tv_temporaryUnLock;

    // MainApplication
    private MainApplication app;

    // App基地址
    private String baseUrl;
    // Intent传过来的userId
    private int userId = 0;

    /**
     * Last successful fix, set only by MyAMapLocationListener. getEBikeList and getPolygon read
     * its coordinates, and they are only called from that listener after this field is assigned.
     */
    private AMapLocation currentAMapLocation;
    /**
     * Created lazily in activate and set back to null in deactivate, so a second activate builds a
     * fresh client.
     */
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    // 行政区域集合，代表电子栅栏整体范围
    private List<LatLng> regionList = new ArrayList<>();

    // 禁停区域集合，集合的单元代表一个区域
    private List<List<LatLng>> noParkList = new ArrayList<>();

    // 禁行区域集合，集合的单元代表一个区域
    private List<List<LatLng>> noPassList = new ArrayList<>();

    // 电子停车位集合，集合的单元代表一个停车位
    private List<List<LatLng>> parkList = new ArrayList<>();

    // 绘制的禁行区域
    private List<Polygon> noPassPolygonList = new ArrayList<>();
    // 绘制的禁停区域
    private List<Polygon> noParkPolygonList = new ArrayList<>();
    // 绘制的停车位
    private List<Polygon> parkPolygonList = new ArrayList<>();
    // 绘制的电动车Marker
    private List<Marker> eBikeMarkerList = new ArrayList<>();
    // 绘制的范围
    private Polygon regionPolygon;

    /**
     * Cleared after the first successful fix, so the camera move and the bike and fence requests
     * happen once per activity instance and not on every 5-second update.
     */
    private boolean isFirstLoc = true;
    /**
     * Supplied by AMap through activate; forwarding fixes to it is what moves the my-location dot
     * on the map.
     */
    private OnLocationChangedListener mListener;

    // 二维码内容
    private String qrCode = "";
    // 订单信息
    private EBikeOrder eBikeOrder;
    // 电动车实时反馈交互弹窗
    private ImageView iv_ebikeCapture;
    // 电动车实时反馈结束行程
    private TextView tv_ebikeEndOpration;
    // 拍摄的图片路径
    private String ebikeImgFileName;

    // 聚合点半径
    private int clusterRadius = 80;
    // 多边形颜色透明度
    private int colorAlpha = 100;

    /**
     * Setup order matters: the title feature must be requested before any content is set,
     * injection must run before any view field is used, and mMapView.onCreate must precede getMap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        x.view().inject(this);
        // UserId arrives as a string extra and must hold a decimal integer, because
        // Integer.parseInt throws on anything else.
        userId = Integer.parseInt(getIntent().getStringExtra("UserId"));
        baseUrl = getIntent().getStringExtra("BaseUrl");
        app = (MainApplication) getApplication();

        // Passing the saved state lets the map view restore its own state after recreation.
        mMapView.onCreate(savedInstanceState);

        // aMap is always null on a fresh instance, so this block configures the map once: the
        // activity becomes the location source, the built-in locate button is hidden, and
        // LOCATION_TYPE_LOCATE shows the position without following it.
        if (aMap == null) {
            aMap = mMapView.getMap();
            UiSettings settings = aMap.getUiSettings();
            // Registering this activity as LocationSource makes AMap call activate once
            // my-location is enabled on the next lines, which starts the location client.
            aMap.setLocationSource(this);
            settings.setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(true);
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        }

        final int REQUEST_EXTERNAL_STORAGE = 1;
        String[] PERMISSIONS_STORAGE = {
                "android.permission.CAMERA",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        };
        // Only the camera permission is checked, but all three permissions in the array are
        // requested together when it is missing.
        int permission = ActivityCompat.checkSelfPermission(this,
                "android.permission.CAMERA");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }

        // The photo for the out-of-area parking report lives at one fixed path under the app's
        // external files directory; captureEBike deletes it before each shot, and onActivityResult
        // rewrites it from the camera result.
        ebikeImgFileName = getExternalFilesDir(null).getAbsolutePath() + File.separator + "EBikeImgs" + File.separator + "Return.jpg";

        // The notice dialog opens at once on entry, before any location fix or server reply.
        buildNoticeDialog();
    }

    /**
     * 进入电车页面提示，用户的注意事项
     */
    private void buildNoticeDialog() {
        // Shows the entry notice. The dialog is shown first, then its content and size are set on
        // its window, and only its done button dismisses it because outside touches are disabled.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);

        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_ebike_notice);

        // 设置窗口尺寸
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        // The size is derived from the raw display size in pixels; on a 1080 x 1920 screen the
        // dialog becomes 980 px wide and 1520 px high.
        lp.height = display.getHeight() - 400;
        lp.width = display.getWidth() - 100;
        mDialog.getWindow().setAttributes(lp);

        TextView tv_dialogDone = (TextView) mWindow.findViewById(R.id.dialog_ebike_notice_tv_done);
        tv_dialogDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * 开锁成功后提示用车注意事项
     */
    private void buildUseEbikeNoticeDialog() {
        // Same construction and sizing as buildNoticeDialog with a different layout; startRide
        // opens it right after a successful unlock.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);

        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_use_ebike_notice);

        // 设置窗口尺寸
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        // Same margins as the entry notice: 400 px shorter and 100 px narrower than the display.
        lp.height = display.getHeight() - 400;
        lp.width = display.getWidth() - 100;
        mDialog.getWindow().setAttributes(lp);

        TextView tv_itemDone = (TextView) mWindow.findViewById(R.id.dialog_use_ebike_notice_tv_done);
        tv_itemDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * 临时锁车的确认弹窗
     */
    private void buildTempLockNoticeDialog() {
        // Confirmation for temporary locking. Cancel only closes the dialog; the lock button
        // closes it and then calls tempLock, so no request is sent without confirmation.
        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);

        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_temp_lock_notice);

        TextView tv_itemCancel = (TextView) mWindow.findViewById(R.id.dialog_temp_lock_notice_tv_cancel);
        tv_itemCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        TextView tv_itemLock = (TextView) mWindow.findViewById(R.id.dialog_temp_lock_notice_tv_lock);
        tv_itemLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                tempLock();
            }
        });
    }

    /**
     * 临时开锁的确认弹窗
     */
    private void buildTempUnlockNoticeDialog() {
        // Confirmation for temporary unlocking, built like buildTempLockNoticeDialog; the confirm
        // button closes the dialog and then calls tempUnlock.
        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);

        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_temp_unlock_notice);

        TextView tv_itemCancel = (TextView) mWindow.findViewById(R.id.dialog_temp_unlock_notice_tv_cancel);
        tv_itemCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        TextView tv_itemLock = (TextView) mWindow.findViewById(R.id.dialog_temp_unlock_notice_tv_unlock);
        tv_itemLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                tempUnlock();
            }
        });
    }

    /**
     * 还车确定弹窗
     */
    private void buildEndRideNoticeDialog() {
        // Final confirmation before returning the bike. queryFees opens it when no positive
        // dispatching fee was found, and its end button calls endRide.
        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);

        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_end_ride_notice);

        TextView tv_itemCancel = (TextView) mWindow.findViewById(R.id.dialog_end_ride_notice_tv_cancel);
        tv_itemCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        TextView tv_itemLock = (TextView) mWindow.findViewById(R.id.dialog_end_ride_notice_tv_end);
        tv_itemLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                endRide();
            }
        });
    }

    /**
     * 获取电动车列表
     */
    private void getEBikeList() {
        // The position is sent as a bracketed "[longitude,latitude]" string, longitude first, for
        // example "[120.15,30.28]".
        String lngLatReq = "[" + currentAMapLocation.getLongitude() + "," + currentAMapLocation.getLatitude()+"]";

        RequestParams params = new RequestParams(baseUrl + "/bike");
        params.addParameter("userid", userId);
        params.addParameter("lngLat", lngLatReq);

        // On success with boolResult true and code SUCCESS, each element of data becomes an EBike
        // and the whole list is handed to drawCluster; any other answer shows a failure toast, and
        // a JSON parse error is only logged.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject outer = new JSONObject(result);
                    if (outer.optBoolean("boolResult")) {
                        JSONObject inner = outer.optJSONObject("obj");
                        String code = inner.optString("code");
                        if ("SUCCESS".equals(code)) {
                            JSONArray arr = inner.optJSONArray("data");
                            List<EBike> list = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                EBike eBike = new EBike();
                                JSONObject bikeJson = arr.optJSONObject(i);
                                eBike.setId(bikeJson.optString("id"));
                                String lngLat = bikeJson.optString("lngLat");
                                eBike.setLngLat(lngLat);
                                // lngLat has the form "[lon,lat]": for "[120.15,30.28]",
                                // split(",") gives "[120.15" and "30.28]", and stripping the
                                // brackets yields longitude 120.15 and latitude 30.28. A string
                                // without a comma makes index 1 throw.
                                double lat = Double.parseDouble(lngLat.split(",")[1].replace("]", ""));
                                double lon = Double.parseDouble(lngLat.split(",")[0].replace("[", ""));
                                eBike.setLatitude(lat);
                                eBike.setLongitude(lon);
                                eBike.setPlateNo(bikeJson.optString("plateNo"));
                                eBike.setValid(bikeJson.optBoolean("isValid"));
                                // optDouble yields NaN when power is missing, which drawEBike
                                // would then format.
                                eBike.setPower(bikeJson.optDouble("power"));
                                list.add(eBike);
                            }
                            // Bikes are shown through the cluster overlay and not as separate
                            // markers, so eBikeMarkerList does not hold these bikes.
                            drawCluster(list);
                       }else {
                            showToast("电踏车列表获取失败");
                        }
                    } else {
                        showToast("电踏车列表获取失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // onError shows a toast; cancellation and finishing need no handling here.
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 绘制电动车Marker点
     * @param list - 电动车列表
     */
    private void drawEBike(List<EBike> list) {
        // Adds one marker per bike, titled with the plate number. The snippet shows power with one
        // decimal, so 87.36 appears as "87.4%". Each marker is kept in eBikeMarkerList so
        // removeEBikeMarkers can take it off the map.
        for (int i = 0; i < list.size(); i++) {
            LatLng latLng = new LatLng(list.get(i).getLatitude(),list.get(i).getLongitude());
            Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .title(list.get(i).getPlateNo())
                    .snippet("电量："+ new DecimalFormat("0.0").format(list.get(i).getPower())+"%")
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_ebike))));
            eBikeMarkerList.add(marker);
        }
    }

    /**
     * 删除电动车Marker
     */
    private void removeEBikeMarkers() {
        // Removes each stored marker from the map; the list itself keeps its entries.
        for (int i = 0; i < eBikeMarkerList.size(); i++) {
            eBikeMarkerList.get(i).remove();
        }
    }

    /**
     * 获取固定电子围栏
     */
    private void getPolygon() {
        // Same "[longitude,latitude]" request body as getEBikeList, sent to the polygon endpoint.
        String lngLatReq = "[" + currentAMapLocation.getLongitude() + "," + currentAMapLocation.getLatitude()+"]";

        RequestParams params = new RequestParams(baseUrl + "/polygon");
        params.addParameter("userid", userId);
        params.addParameter("lngLat", lngLatReq);

        // The reply carries three kinds of geometry: the region outline, prohibited areas tagged
        // by type, and parking lots. Only the region is drawn here; the other lists are stored and
        // drawn later by queryEBike, queryOrder or the cluster redraw callback.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject outer = new JSONObject(result);
                    if (outer.optBoolean("boolResult")) {
                        JSONObject inner = outer.optJSONObject("obj");
                        String code = inner.optString("code");
                        if ("SUCCESS".equals(code)) {
                            JSONObject data = inner.optJSONObject("data");
                            // A missing region, path or coordinates object yields null from
                            // optJSONObject or optJSONArray, and the next call on it throws; that
                            // failure is not a JSONException, so the catch below does not handle
                            // it.
                            JSONObject region = data.optJSONObject("region");    // 行政区域json

                            JSONObject path = region.optJSONObject("path");
                            JSONArray coordinates = path.optJSONArray("coordinates");

                            List<LatLng> listReg = new ArrayList<LatLng>();
                            // coordinates is an array of rings, each an array of [lon,lat] pairs.
                            // Points from all rings are flattened into one list, so the outline
                            // becomes a single polygon.
                            for (int i = 0; i < coordinates.length(); i++) {
                                JSONArray arr = coordinates.optJSONArray(i);
                                for (int j = 0; j < arr.length(); j++) {
                                    // Each pair is turned back into its JSON text, such as
                                    // "[120.15,30.28]", and split the same way as the bike
                                    // positions.
                                    String value = arr.optJSONArray(j).toString();
                                    double lat = Double.parseDouble(value.split(",")[1].replace("]", ""));
                                    double lon = Double.parseDouble(value.split(",")[0].replace("[", ""));
                                    LatLng latLng = new LatLng(lat, lon);
                                    listReg.add(latLng);
                                }
                            }
                            // The list is replaced as a whole, not appended to, so a later reply
                            // overwrites the earlier outline.
                            regionList = listReg;
                            // Draws the outline at once; drawRegionPolygon overwrites
                            // regionPolygon, so an outline drawn before stays on the map unless
                            // removeRegionPolygons ran first.
                            drawRegionPolygon();

                            JSONArray prohibitedAreas = data.optJSONArray("prohibitedAreas");
                            List<List<LatLng>> listNoPark = new ArrayList<>();
                            List<List<LatLng>> listNoPass = new ArrayList<>();
                            for (int i = 0; i < prohibitedAreas.length(); i++) {
                                JSONObject entity = prohibitedAreas.optJSONObject(i);
                                // optInt returns 0 when type is missing, which matches neither
                                // branch below.
                                int type = entity.optInt("type");
                                JSONObject areaPath = entity.optJSONObject("path");
                                JSONArray areaCoordinates = areaPath.optJSONArray("coordinates");
                                List<LatLng> areaPoints = new ArrayList<>();
                                for (int j = 0; j < areaCoordinates.length(); j++) {
                                    JSONArray arr = areaCoordinates.optJSONArray(j);
                                    for (int k = 0; k < arr.length(); k++) {
                                        String value = arr.optJSONArray(k).toString();
                                        double lat = Double.parseDouble(value.split(",")[1].replace("]", ""));
                                        double lon = Double.parseDouble(value.split(",")[0].replace("[", ""));
                                        LatLng latLng = new LatLng(lat, lon);
                                        areaPoints.add(latLng);
                                    }
                                }
                                // Type 2 goes to the no-park list and type 3 to the no-pass list;
                                // areas with any other type are parsed and then dropped.
                                if (2 == type) {
                                    listNoPark.add(areaPoints);
                                }
                                if(3 == type){
                                    listNoPass.add(areaPoints);
                                }
                            }
                            // Both lists are swapped in only after the whole array is parsed, so
                            // the draw methods never see a half-filled list.
                            noPassList = listNoPass;
                            noParkList = listNoPark;

                            JSONArray parkingLots = data.optJSONArray("parkingLots");
                            List<List<LatLng>> listPark = new ArrayList<>();
                            for (int i = 0; i < parkingLots.length(); i++) {
                                List<LatLng> lotPoints = new ArrayList<>();
                                JSONObject entity = parkingLots.optJSONObject(i);
                                JSONObject lotPath = entity.optJSONObject("path");
                                // Parking lots take their points from
                                // path.gcj02Geometry.coordinates, which has a different layout
                                // from the path.coordinates used by the region and prohibited
                                // areas.
                                JSONObject gcj02Geometry = lotPath.optJSONObject("gcj02Geometry");
                                JSONArray coorArr = gcj02Geometry.optJSONArray("coordinates");
                                for (int j = 0; j < coorArr.length(); j++) {
                                    JSONArray arr = coorArr.optJSONArray(j);
                                    for (int k = 0; k < arr.length(); k++) {
                                        // optString on an array element returns its JSON text, for
                                        // example "[120.15,30.28]", so the same split-and-strip
                                        // parsing applies.
                                        String coorStr = arr.optString(k);
                                        double lat = Double.parseDouble(coorStr.split(",")[1].replace("]", ""));
                                        double lon = Double.parseDouble(coorStr.split(",")[0].replace("[", ""));
                                        lotPoints.add(new LatLng(lat, lon));
                                    }
                                }
                                // Each lot becomes its own list, so every lot is drawn as a
                                // separate polygon.
                                listPark.add(lotPoints);
                            }
                            parkList = listPark;
                        } else {
                            showToast("获取电子围栏失败");
                        }
                    } else {
                        showToast("获取电子围栏失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network errors are ignored here; the map then shows no fence and the stored lists
            // stay as they were.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 绘制电子围栏总范围
     */
    private void drawRegionPolygon() {
        // Builds one polygon from regionList, with the same light blue for stroke and fill at
        // alpha colorAlpha (100 of 255), so the map shows through.
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.addAll(regionList);
        polygonOptions.strokeWidth(15)
                .strokeColor(Color.argb(colorAlpha, 153, 204, 255))
                .fillColor(Color.argb(colorAlpha, 153, 204, 255));
        // The handle is kept so removeRegionPolygons can take this outline off the map before a
        // redraw.
        regionPolygon = aMap.addPolygon(polygonOptions);
    }

    /**
     * 删除电子围栏总范围
     */
    private void removeRegionPolygons(){
        // regionPolygon stays null until the first drawRegionPolygon, so the null check lets this
        // run before getPolygon has answered.
        if (regionPolygon != null) {
            regionPolygon.remove();
        }
    }

    /**
     * 绘制电子停车位
     */
    private void drawParkPolygon() {
        // One yellow polygon per parking lot. An empty parkList, such as before getPolygon
        // finishes, draws nothing.
        for (int i = 0; i < parkList.size(); i++) {
            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.addAll(parkList.get(i));
            polygonOptions.strokeWidth(15)
                    .strokeColor(Color.argb(colorAlpha, 255, 255, 0))
                    .fillColor(Color.argb(colorAlpha, 255, 255, 0));
            Polygon polygon = aMap.addPolygon(polygonOptions);
            parkPolygonList.add(polygon);
        }
    }

    /**
     * 删除电子停车位
     */
    private void removeParkPolygon(){
        // Removes each drawn lot from the map; the handles remain in parkPolygonList.
        if(parkPolygonList != null && parkPolygonList.size() > 0){
            for (int i = 0; i < parkPolygonList.size(); i++) {
                parkPolygonList.get(i).remove();
            }
        }
    }

    /**
     * 绘制禁停区域
     */
    private void drawNoParkPolygon() {
        // One pink polygon per no-park area, each handle kept in noParkPolygonList for later
        // removal.
        for (int i = 0; i < noParkList.size(); i++) {
            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.addAll(noParkList.get(i));
            polygonOptions.strokeWidth(15)
                    .strokeColor(Color.argb(colorAlpha, 255, 153, 204))
                    .fillColor(Color.argb(colorAlpha, 255, 153, 204));
            Polygon polygon = aMap.addPolygon(polygonOptions);
            noParkPolygonList.add(polygon);
        }
    }

    /**
     * 删除禁停区域
     */
    private void removeNoParkPolygon(){
        // Takes every drawn no-park polygon off the map; the list itself is left as it is.
        if(noParkPolygonList != null && noParkPolygonList.size() > 0){
            for (int i = 0; i < noParkPolygonList.size(); i++) {
                noParkPolygonList.get(i).remove();
            }
        }
    }

    /**
     * 绘制禁行区域
     */
    private void drawNoPassPolygon() {
        // One grey polygon per no-pass area, with handles kept in noPassPolygonList.
        for (int i = 0; i < noPassList.size(); i++) {
            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.addAll(noPassList.get(i));
            polygonOptions.strokeWidth(15)
                    .strokeColor(Color.argb(colorAlpha, 176, 176, 176))
                    .fillColor(Color.argb(colorAlpha, 176, 176, 176));
            Polygon polygon = aMap.addPolygon(polygonOptions);
            noPassPolygonList.add(polygon);
        }
    }

    /**
     * 删除禁行区域
     */
    private void removeNoPassPolygon(){
        // Takes every drawn no-pass polygon off the map; the list keeps its entries.
        if(noPassPolygonList != null && noPassPolygonList.size() > 0){
            for (int i = 0; i < noPassPolygonList.size(); i++) {
                noPassPolygonList.get(i).remove();
            }
        }
    }

    /**
     * 根据二维码信息查询电踏车状态
     */
    private void queryEBike() {
        // Checks the scanned bike before unlocking. qrCode, set in onActivityResult, is sent as
        // plateNo. On success the screen switches from the scan button to the start-ride panel and
        // the fence is redrawn.
        RequestParams params = new RequestParams(baseUrl + "/bikeid");
        params.addParameter("userid", userId);
        params.addParameter("plateNo", qrCode);

        // The progress dialog blocks the screen until the reply arrives and is dismissed in both
        // onSuccess and onError.
        final MyProgressDialog pd = MyProgressDialog.createDialog(this);
        pd.setMessage("查询电踏车状态中...");
        pd.show();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject outer = new JSONObject(result);
                    if (outer.optBoolean("boolResult")) {
                        JSONObject inner = outer.optJSONObject("obj");
                        String code = inner.optString("code");
                        if ("SUCCESS".equals(code)) {
                            JSONObject data = inner.optJSONObject("data");

                            // 清除旧的Marker
                            removeEBikeMarkers();

                            // 绘制禁停、禁行区域和停车位
                            removeNoParkPolygon();
                            removeNoPassPolygon();
                            removeParkPolygon();
                            // Each remove runs before its draw so repeated scans do not stack
                            // duplicate polygons; the region outline is left untouched here.
                            drawNoParkPolygon();
                            drawNoPassPolygon();
                            drawParkPolygon();

                            // 隐藏扫码按钮，显示开始骑行按钮
                            ll_scanUnlock.setVisibility(View.GONE);
                            ll_startRide.setVisibility(View.VISIBLE);

                            // 设置开始骑行的信息
                            ll_startRideTop.setVisibility(View.VISIBLE);
                            // mutate() gives this view its own drawable state, so changing the
                            // alpha to 125 of 255 does not alter other views that share the same
                            // background resource.
                            ll_startRideTop.getBackground().mutate().setAlpha(125);
                            // "Change bike" hides the description, so it is shown again with the new bike.
                            tv_startRideDesc.setVisibility(View.VISIBLE);

                            // mileage is divided by 1000 in integer arithmetic, so 15800 shows as
                            // 15 and any value below 1000 shows as 0. Power uses one decimal, as
                            // in the markers.
                            tv_startRideDesc.setText("电量：" + new DecimalFormat("0.0").format(data.optDouble("power")) + "%" +
                                    "   可用里程：" + data.optInt("mileage") / 1000 + "公里\n" +
                                    "\n"+
                                    "0.12元/分钟,0.29元/千米,最低消费2元");
                        }else {
                            showToast("查询电踏车状态失败");
                        }
                    } else {
                        // When boolResult is false, the server's desc text is shown as is.
                        showToast(outer.optString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Function - 开始扫码
     */
    @Event(value = R.id.ebike_ll_scan_unlock, type = View.OnClickListener.class)
    private void onScanUnLockClicked(View v) {
        // Opens the scan notice screen; its result arrives under request code 69001 and decides in
        // onActivityResult whether to scan or use a plate directly.
        Intent intent = new Intent(EBikeActivity.this, ScanNoticeActivity.class);
        startActivityForResult(intent, 69001);
    }

    /**
     * 启动扫码界面
     */
    private void startScan() {
        // Launches the ZXing capture screen; the decoded text returns under request code 1002 in
        // the codedContent extra.
        Intent intent = new Intent(EBikeActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 1002);
    }

    /**
     * 点击开始骑行
     */
    @Event(value = R.id.ebike_ll_start_ride, type = View.OnClickListener.class)
    private void onStartRideClicked(View v) {
        // A choice dialog: start sends the unlock request through startRide, and change bike
        // resets the screen to the scan state so another bike can be scanned.
        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);
        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_change_ebike);

        TextView tv_itemNotice = (TextView) mWindow.findViewById(R.id.dialog_change_ebike_tv_notice);
        String content = "<b><font color=\"#000000\">开锁后请检查</font><font color=\"#68b785\">刹车、车把</font>" +
                "<font color=\"#000000\">等是否完好，如发现刹车失灵或车把松动，请放弃使用该车辆！</font></b>";
        // Html.fromHtml renders the bold and coloured spans in the safety notice.
        tv_itemNotice.setText(Html.fromHtml(content));

        TextView tv_itemStart = (TextView) mWindow.findViewById(R.id.dialog_change_ebike_tv_start);
        tv_itemStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                startRide();
            }
        });

        TextView tv_itemChange = (TextView) mWindow.findViewById(R.id.dialog_change_ebike_tv_change);
        tv_itemChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // Hides the start panel and its description and shows the scan button again;
                // qrCode keeps the old value until the next scan replaces it.
                ll_scanUnlock.setVisibility(View.VISIBLE);
                ll_startRide.setVisibility(View.GONE);

                // 开始骑行的信息隐藏
                ll_startRideTop.setVisibility(View.GONE);
                tv_startRideDesc.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 开始骑行
     */
    private void startRide() {
        // Creates the ride order for the scanned bike; qrCode is sent as plateno, with a
        // lower-case key unlike queryEBike's plateNo.
        RequestParams params = new RequestParams(baseUrl + "/ordercreate");
        params.addParameter("userid", userId);
        params.addParameter("plateno", qrCode);

        final MyProgressDialog pd = MyProgressDialog.createDialog(this);
        pd.setMessage("开锁中...");
        pd.show();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("boolResult")) {
                        // The order fields are copied one by one from obj; optString gives "" and
                        // optInt, optLong and optDouble give 0 or NaN for missing keys, so a
                        // sparse reply still yields an order.
                        JSONObject obj = jsonObject.optJSONObject("obj");
                        EBikeOrder bo = new EBikeOrder();
                        bo.setCardno(obj.optString("cardno"));
                        bo.setId(obj.optInt("id"));
                        bo.setMangoorderno(obj.optString("mangoorderno"));
                        bo.setOrderno(obj.optString("orderno"));
                        bo.setPaystate(obj.optString("paystate"));
                        bo.setPlateno(obj.optString("plateno"));
                        bo.setReturnfund(obj.optDouble("returnfund"));
                        bo.setStarttime(obj.optLong("starttime"));
                        bo.setState(obj.optString("state"));
                        bo.setTemplockstate(obj.optString("templockstate"));
                        bo.setTimecreated(obj.optLong("timecreated"));
                        bo.setTotalprice(obj.optDouble("totalprice"));
                        bo.setTotalrealpayment(obj.optDouble("totalrealpayment"));
                        bo.setUserid(obj.optString("userid"));
                        bo.setUsername(obj.optString("username"));
                        bo.setUserphone(obj.optString("userphone"));

                        // From here eBikeOrder is what queryFees reads for the order id and
                        // endRide for the order numbers.
                        eBikeOrder = bo;

                        // 骑行状态面板
                        ll_ridding.setVisibility(View.VISIBLE);
                        // Alpha 200 of 255 keeps the riding panel mostly opaque; mutate again
                        // keeps the change local to this view.
                        ll_ridding.getBackground().mutate().setAlpha(200);
                        tv_riddingPlate.setText("车辆编号：" + bo.getPlateno());

                        ll_startRide.setVisibility(View.GONE);
                        // After unlocking, the end-ride and temporary-lock buttons appear; the
                        // unlock button stays hidden until tempLock succeeds.
                        tv_endRide.setVisibility(View.VISIBLE);
                        tv_temporaryLock.setVisibility(View.VISIBLE);

                        showToast("开锁成功");
                        buildUseEbikeNoticeDialog();
                    } else {
                        showToast("开锁失败," + jsonObject.optString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 结束骑行
     */
    @Event(value = R.id.ebike_tv_end_ride, type = View.OnClickListener.class)
    private void onEndRideClicked(View v) {
        // Ending a ride does not return the bike directly; queryFees first decides which
        // confirmation dialog to show.
        queryFees();
    }

    /**
     * 还车之前查一次是否产生调度费，
     * 如果产生调用弹窗，否则走还车流程
     */
    private void queryFees(){
        // Needs eBikeOrder, which startRide or queryOrder set before the end-ride button becomes
        // visible. The reply's details are searched for a dispatching-fee entry.
        RequestParams params = new RequestParams(baseUrl + "/querymongoorderid");
        params.addParameter("userid", userId);
        params.addParameter("orderid", eBikeOrder.getId());

        // A standard ProgressDialog is used here, unlike the other requests, and is dismissed on
        // success or error.
        final ProgressDialog pd = ProgressDialog.show(this, "", "查询中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("boolResult")) {
                        JSONObject objJson = jsonObject.optJSONObject("obj");
                        JSONArray jsonArray = objJson.optJSONArray("details");
                        boolean outParking = false;
                        double dispatchingFee = 0;
                        // The first detail whose name contains the dispatching-fee text and whose
                        // amount is positive decides the outcome; the loop stops there. A missing
                        // details array makes jsonArray null, and length() then throws.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject detail = jsonArray.optJSONObject(i);
                            if(detail.optString("name").contains("调度费")){
                                if(detail.optInt("amount") > 0){
                                    outParking = true;
                                    // The integer amount is divided by 100.0, so an amount of 500
                                    // becomes 5.0 and is later shown as "5.00". optInt truncates
                                    // any fractional amount.
                                    dispatchingFee = detail.optInt("amount") / 100.0;
                                    break;
                                }
                            }
                        }

                        // A fee leads to the out-of-area dialog, which offers a photo review;
                        // otherwise the normal return confirmation follows.
                        if(outParking){
                            buildOutParkingDialog(dispatchingFee);
                        }else {
                            buildEndRideNoticeDialog();
                        }
                    } else {
                        showToast(jsonObject.optString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike most callbacks in this class, a parse error here also shows a toast.
                    showToast("数据解析异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 构建出区外停车提示弹窗，
     * @param dispatchingFee - 调度费
     */
    private void buildOutParkingDialog(double dispatchingFee) {
        // Shows the fee for out-of-area parking and a photo button. The photo controls are stored
        // in fields so onActivityResult can show the picture and turn the button into an end-trip
        // action after the camera returns.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);
        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_out_parking);

        // 设置窗口尺寸
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.height = display.getHeight() - 400;
        lp.width = display.getWidth() - 100;
        mDialog.getWindow().setAttributes(lp);

        TextView tv_itemDesc = (TextView) mWindow.findViewById(R.id.dialog_out_parking_tv_desc);
        // The fee is formatted with two decimals before substitution: 5.0 becomes "5.00".
        // MessageFormat then inserts that string unchanged for {0}.
        String dpFee = new DecimalFormat("0.00").format(dispatchingFee);
        String desc = "停车区外停车将收取{0}元调度费，按照规范拍照，审核通过可免除调度费";
        desc = MessageFormat.format(desc,dpFee);
        tv_itemDesc.setText(desc);

        // These two fields link this dialog to onActivityResult; they are the only reference that
        // code has to the dialog's views.
        iv_ebikeCapture = (ImageView)mWindow.findViewById(R.id.dialog_out_parking_iv);
        tv_ebikeEndOpration = (TextView)mWindow.findViewById(R.id.dialog_out_parking_tv_capture);
        tv_ebikeEndOpration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureEBike();
            }
        });

        TextView tv_itemCancel = (TextView) mWindow.findViewById(R.id.dialog_out_parking_tv_cancel);
        tv_itemCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling clears both fields, so a camera result arriving later leaves no
                // dialog views to update.
                mDialog.dismiss();
                iv_ebikeCapture = null;
                tv_ebikeEndOpration = null;
            }
        });
    }

    /**
     * Function - 调用相机，拍摄车辆
     */
    private void captureEBike(){
        // Prepares the photo path and then opens the camera under request code 79001.
        File file = new File(ebikeImgFileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The old photo is deleted first, so submitReport's existence check passes only after
        // onActivityResult has saved a new one.
        if (file.exists()) {
            file.delete();
        }
        // From Android N on, an image entry is first inserted into MediaStore with JPEG as the
        // MIME type, and then the camera is opened; the returned content URI is not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // No EXTRA_OUTPUT is put on the intent, so the camera returns its picture as the
                // bitmap in the "data" extra that onActivityResult reads.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, 79001);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The pre-N path opens the camera without a target file, so the result again comes
            // back as the bitmap in the "data" extra.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri.fromFile(file);
            startActivityForResult(intent, 79001);
        }
    }

    /**
     * Function - 还车
     */
    private void endRide() {
        // Closes the order for this user; only userid is sent, so the server finds the open order.
        // The reply's mongoorder part holds the settlement that becomes the payment dialog.
        RequestParams params = new RequestParams(baseUrl + "/orderunfinish");
        params.addParameter("userid", userId);
        final MyProgressDialog pd = MyProgressDialog.createDialog(this);
        pd.setMessage("还车中...");
        pd.show();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject outer = new JSONObject(result);
                    if(outer.optBoolean("boolResult")){
                        JSONObject inner = outer.optJSONObject("obj");
                        JSONObject mongoorder = inner.optJSONObject("mongoorder");
                        String code = mongoorder.optString("code");
                        if("SUCCESS".equals(code)){
                            JSONObject data = mongoorder.optJSONObject("data");

                            // The settlement combines totalFee from the reply with the order id
                            // and numbers held in eBikeOrder, so eBikeOrder must be set before
                            // this runs.
                            EBikeSettlement eBikeSettlement = new EBikeSettlement();
                            eBikeSettlement.setTotalPrice(data.optDouble("totalFee"));
                            eBikeSettlement.setMangoorderno(eBikeOrder.getMangoorderno());
                            eBikeSettlement.setOrderId(eBikeOrder.getId());
                            eBikeSettlement.setOrderNo(eBikeOrder.getOrderno());

                            JSONArray details = data.optJSONArray("details");
                            // arr has one slot per detail, so its indexes match the details array
                            // one to one.
                            String[] arr = new String[details.length()];
                            for (int i = 0; i < details.length(); i++) {
                                JSONObject detailJson = details.optJSONObject(i);
                                String name = detailJson.optString("name");
                                if(name.contains("调度费")){
                                    // Fee entries get their amount appended: a detail with amount
                                    // 250 becomes "<name> = 2.50". Other entries show only their
                                    // name.
                                    arr[i] = name + " = " +new DecimalFormat("0.00").format(detailJson.optDouble("amount") / 100d);
                                }else {
                                    arr[i] = name;
                                }
                            }
                            eBikeSettlement.setDetail(arr);

                            showToast("还车成功");
                            // The payment dialog opens only after a SUCCESS code; any other code
                            // shows the server's msg.
                            buildWaitingPayDialog(eBikeSettlement);
                        }else {
                            showToast("还车失败，" + mongoorder.optString("msg"));
                        }
                    }else {
                        showToast("还车失败，"+outer.optString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 等待支付弹窗
     * @param eBikeSettlement - 结算信息对象
     */
    private void buildWaitingPayDialog(final EBikeSettlement eBikeSettlement) {
        // Shows the total and the itemised details. Its only button passes the order id to the
        // application callback and leaves the page; touches outside do not close it.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        final Dialog mDialog = new Dialog(this);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);
        Window mWindow = mDialog.getWindow();
        mWindow.setContentView(R.layout.dialog_waiting_pay);

        // 设置窗口尺寸
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.height = display.getHeight() - 400;
        lp.width = display.getWidth() - 100;
        mDialog.getWindow().setAttributes(lp);

        TextView tv_itemPrice = (TextView)mWindow.findViewById(R.id.dialog_waiting_pay_tv_amount);
        // The total is a double joined as text, so 2.0 appears as "2.0元" without fixed decimals.
        tv_itemPrice.setText("共计：" + eBikeSettlement.getTotalPrice() + "元");

        String[] details = eBikeSettlement.getDetail();
        String itemDetailsStr = "";
        // Each detail ends with a newline, so the text ends with one extra line break.
        for (String detail : details) {
            itemDetailsStr += (detail + "\n");
        }
        TextView tv_itemDetail = (TextView)mWindow.findViewById(R.id.dialog_waiting_pay_tv_detail);
        tv_itemDetail.setText(itemDetailsStr);

        TextView tv_itemPay = (TextView)mWindow.findViewById(R.id.dialog_waiting_pay_tv_pay);
        tv_itemPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                // The order id is passed to the callback as a decimal string, for example "42",
                // before the activity is left with onBackPressed.
                app.getEbikeCallBack().invoke(""+eBikeSettlement.getOrderId());
                onBackPressed();
            }
        });
    }

    /**
     * 临时锁车
     */
    @Event(value = R.id.ebike_tv_temporary_lock, type = View.OnClickListener.class)
    private void onTemporaryLockClicked(View v) {
        // Locking always goes through the confirmation dialog, which then calls tempLock.
        buildTempLockNoticeDialog();
    }

    /**
     * Function - 临时锁车
     */
    private void tempLock(){
        // Temporarily locks the bike of the current ride; only userid is sent. On success the lock
        // button is swapped for the unlock button, and eBikeOrder's templockstate stays unchanged
        // until queryOrder reloads it.
        RequestParams params = new RequestParams(baseUrl + "/orderlock");
        params.addParameter("userid", userId);
        final MyProgressDialog pd = MyProgressDialog.createDialog(this);
        pd.setMessage("临时锁车中...");
        pd.show();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject outer = new JSONObject(result);
                    if(outer.optBoolean("boolResult")){
                        JSONObject inner = outer.optJSONObject("obj");
                        String code = inner.optString("code");
                        if("SUCCESS".equals(code)){
                            // The swap only changes button visibility; the riding panel and the
                            // end-ride button stay as they are.
                            tv_temporaryLock.setVisibility(View.GONE);
                            tv_temporaryUnLock.setVisibility(View.VISIBLE);

                            showToast("临时锁车成功");
                        }else {
                            showToast("临时锁车失败，"+inner.optString("msg"));
                        }
                    }else {
                        showToast("临时锁车失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 临时开锁
     */
    @Event(value = R.id.ebike_tv_temporary_unlock, type = View.OnClickListener.class)
    private void onTemporaryUnLockClicked(View v) {
        // Unlocking always goes through the confirmation dialog, which then calls tempUnlock.
        buildTempUnlockNoticeDialog();
    }

    /**
     * Function - 临时开锁
     */
    private void tempUnlock(){
        // The reverse of tempLock: on SUCCESS the lock button returns and the unlock button hides.
        RequestParams params = new RequestParams(baseUrl + "/orderunLock");
        params.addParameter("userid", userId);
        final MyProgressDialog pd = MyProgressDialog.createDialog(this);
        pd.setMessage("临时开锁中...");
        pd.show();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject outer = new JSONObject(result);
                    if(outer.optBoolean("boolResult")){
                        JSONObject inner = outer.optJSONObject("obj");
                        String code = inner.optString("code");
                        if("SUCCESS".equals(code)){
                            tv_temporaryLock.setVisibility(View.VISIBLE);
                            tv_temporaryUnLock.setVisibility(View.GONE);

                            showToast("临时开锁成功");
                        }else {
                            showToast("临时开锁失败，"+inner.optString("msg"));
                        }
                    }else {
                        showToast("临时开锁失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Function - 接口/querymongoorder 查询正在骑行电踏车订单信息
     */
    private void queryOrder() {
        // Runs on every onResume, so the screen is rebuilt from the server after returning from
        // the scanner, the camera or the background. Failures are ignored, and a false boolResult
        // leaves the screen as it is.
        RequestParams params = new RequestParams(baseUrl + "/querymongoorder");
        params.addParameter("userid", userId);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("boolResult")) {
                        JSONObject obj = jsonObject.optJSONObject("obj");
                        EBikeOrder bo = new EBikeOrder();
                        bo.setCardno(obj.optString("cardno"));
                        bo.setId(obj.optInt("id"));
                        bo.setMangoorderno(obj.optString("mangoorderno"));
                        bo.setOrderno(obj.optString("orderno"));
                        bo.setPaystate(obj.optString("paystate"));
                        bo.setPlateno(obj.optString("plateno"));
                        bo.setReturnfund(obj.optDouble("returnfund"));
                        bo.setStarttime(obj.optLong("starttime"));
                        bo.setState(obj.optString("state"));
                        bo.setTemplockstate(obj.optString("templockstate"));
                        bo.setTimecreated(obj.optLong("timecreated"));
                        bo.setTotalprice(obj.optDouble("totalprice"));
                        bo.setTotalrealpayment(obj.optDouble("totalrealpayment"));
                        bo.setUserid(obj.optString("userid"));
                        bo.setUsername(obj.optString("username"));
                        bo.setUserphone(obj.optString("userphone"));

                        // Replaces the stored order on every successful reply, so queryFees and
                        // endRide use the latest server copy.
                        eBikeOrder = bo;

                        // The UI is rebuilt from the server's order state. States "1", "2" and
                        // "4" show the riding panel with the lock button, "3" with the unlock
                        // button. "5" closes the page once paid. optString yields "" for a missing
                        // state, which matches no case and leaves the UI unchanged.
                        switch (bo.getState()){
                            case "1":
                            case "2":
                            case "4":
                                // 骑行状态面板
                                ll_ridding.setVisibility(View.VISIBLE);
                                // Same panel setup as after a successful unlock in startRide.
                                ll_ridding.getBackground().mutate().setAlpha(200);
                                tv_riddingPlate.setText("车辆编号：" + bo.getPlateno());

                                // 开始骑行 & 扫码 隐藏
                                ll_startRide.setVisibility(View.GONE);
                                ll_scanUnlock.setVisibility(View.GONE);

                                // 临时锁车 & 结束骑行 显示
                                tv_temporaryLock.setVisibility(View.VISIBLE);
                                tv_temporaryUnLock.setVisibility(View.GONE);
                                tv_endRide.setVisibility(View.VISIBLE);

                                // 绘制围栏 - 重新绘制：禁停、禁行、停车位
                                removeEBikeMarkers();
                                removeRegionPolygons();
                                removeNoParkPolygon();
                                removeNoPassPolygon();
                                removeParkPolygon();
                                drawNoParkPolygon();
                                drawNoPassPolygon();
                                drawParkPolygon();
                                break;
                            case "3":
                                // 骑行状态面板
                                ll_ridding.setVisibility(View.VISIBLE);
                                ll_ridding.getBackground().mutate().setAlpha(200);
                                // The "3" state mirrors the branch above except that the unlock
                                // button replaces the lock button.
                                tv_riddingPlate.setText("车辆编号：" + bo.getPlateno());

                                ll_startRide.setVisibility(View.GONE);
                                ll_scanUnlock.setVisibility(View.GONE);

                                // 结束骑行 & 临时开锁 显示
                                tv_endRide.setVisibility(View.VISIBLE);
                                tv_temporaryLock.setVisibility(View.GONE);
                                tv_temporaryUnLock.setVisibility(View.VISIBLE);

                                // 绘制围栏 - 重新绘制：禁停、禁行、停车位
                                removeEBikeMarkers();
                                removeRegionPolygons();
                                removeNoParkPolygon();
                                removeNoPassPolygon();
                                removeParkPolygon();
                                drawNoParkPolygon();
                                drawNoPassPolygon();
                                drawParkPolygon();
                                break;
                            case "5":
                                // 订单已支付则回调给前端，结束该页面
                                if("1".equals(bo.getPaystate())){
                                    app.getEbikeCallBack().invoke(""+eBikeOrder.getId());
                                    finish();
                                }
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 重写激活函数
     * @param onLocationChangedListener - 定位变化监听
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // AMap calls this after setMyLocationEnabled(true). The listener is always replaced, but
        // the client is built only when none exists, so repeated activation does not start a
        // second client.
        mListener = onLocationChangedListener;
        if (mlocationClient == null) {
            //初始化定位
            mlocationClient = new AMapLocationClient(this);
            //设置定位回调监听
            mlocationClient.setLocationListener(new MyAMapLocationListener());
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位模式为Hight_Accuracy高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置需要地址信息
            mLocationOption.setNeedAddress(true);
            //设置持续定位
            mLocationOption.setOnceLocation(false);
            //不允许模拟位置
            mLocationOption.setMockEnable(false);
            //设置定位间隔,单位毫秒
            mLocationOption.setInterval(5000);
            // With continuous updates every 5000 ms, this asks the client to return its most
            // recent fix.
            mLocationOption.setOnceLocationLatest(true);
            //给定位客户端对象设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * 重写getDrawAble函数，根据聚合数量返回各类圆圈图片
     * @param clusterNum - 聚合点数量
     * @return 聚合点图片
     */
    @Override
    public Drawable getDrawAble(int clusterNum) {
        // The radius is clusterRadius in dp converted to pixels; at density 2.0 it is 160 px, so
        // each circle bitmap is 320 x 320 px.
        int radius = dp2px(getApplicationContext(), clusterRadius);
        // A single bike keeps the bike icon. Counts from 2 to 4 get the palest circle, 5 to 9 a
        // stronger orange, and 10 or more the most opaque colour. Any count below 1 would also
        // take the 2 to 4 branch.
        if (clusterNum == 1) {
            return getApplication().getResources().getDrawable(R.drawable.icon_ebike);
        } else if (clusterNum < 5) {
            return new BitmapDrawable(drawCircle(radius,
                    Color.argb(159, 210, 154, 6)));
        } else if (clusterNum < 10) {
            return new BitmapDrawable(drawCircle(radius,
                    Color.argb(199, 217, 114, 0)));
        } else {
            return new BitmapDrawable(drawCircle(radius,
                    Color.argb(235, 215, 66, 2)));
        }
    }

    /**
     * 绘制cluster
     * @param eBikeList - 电动车列表
     */
    private void drawCluster(List<EBike> eBikeList) {
        // A new overlay is built for each bike list, sized by the same dp radius as getDrawAble.
        // Its callback removes the region outline, no-park areas, no-pass areas and parking lots
        // before redrawing them, so each redraw replaces the polygons instead of stacking them.
        ClusterOverlay clusterOverlay = new ClusterOverlay(aMap, dp2px(EBikeActivity.this, clusterRadius),
                EBikeActivity.this, new ReDrawPolygonCallback() {
            @Override
            public void reDrawPolygon() {
                removeRegionPolygons();
                removeNoParkPolygon();
                removeNoPassPolygon();
                removeParkPolygon();

                drawRegionPolygon();
                drawNoParkPolygon();
                drawNoPassPolygon();
                drawParkPolygon();
            }
        });
        // Registering this activity as renderer makes the overlay ask getDrawAble for each
        // cluster's icon.
        clusterOverlay.setClusterRenderer(EBikeActivity.this);
        for (int i = 0; i < eBikeList.size(); i++) {
            // Each bike becomes a RegionItem at its position, labelled with its plate number.
            RegionItem regionItem = new RegionItem(new LatLng(eBikeList.get(i).getLatitude(),
                    eBikeList.get(i).getLongitude()), eBikeList.get(i).getPlateNo());
            clusterOverlay.addClusterItem(regionItem);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dp2px(Context context, float dpValue) {
        // Multiplies by the screen density and adds 0.5 before the int cast to round to the
        // nearest pixel: 80 dp at density 1.5 gives 120.5, which truncates to 120 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 绘制一个纯色单元汇聚圆圈
     * @param radius 汇聚半径
     * @param color 汇聚属性
     * @return bitmap
     */
    private Bitmap drawCircle(int radius, int color) {
        // The bitmap is a square twice the radius wide, and the oval bounds match it exactly, so
        // the circle touches all four edges.
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        RectF rectF = new RectF(0, 0, radius * 2, radius * 2);
        paint.setColor(color);
        // 画出扇形
        canvas.drawArc(rectF, 0, 360, true, paint);
        return bitmap;
    }

    /**
     * 重写停用定位函数
     */
    @Override
    public void deactivate() {
        // The listener is cleared first and the client stopped and destroyed, then the field is
        // nulled so a later activate creates a new client.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed along with the activity, and so is the location client if
        // deactivate has not already cleared it.
        super.onDestroy();
        mMapView.onDestroy();
        if(null != mlocationClient){
            mlocationClient.onDestroy();
        }
    }

    /**
     * 处理Activity回调
     * @param requestCode - 请求码
     * @param resultCode - 响应码
     * @param data - 返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three checks are separate ifs, not else-ifs; each reacts only to its own request
        // code.
        super.onActivityResult(requestCode, resultCode, data);

        // The scanner's decoded text becomes qrCode and is checked at once with queryEBike. A
        // cancelled scan, with no OK result or no data, changes nothing.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {    // 扫到码之后的回调
            qrCode = data.getStringExtra("codedContent");
            queryEBike();
        }

        if (requestCode == 69001) { // 扫码解锁的回调
            // Result 69101 carries a Scan flag: true opens the scanner, false does nothing. Result
            // 69102 carries a plate in the Plate extra instead.
            if(resultCode == 69101){
                boolean res = data.getBooleanExtra("Scan",false);
                if(res){
                    startScan();
                }
            }else if(resultCode == 69102){
                String content = data.getStringExtra("Plate");
                // The plate is appended as the id query value of a fixed URL prefix, and
                // queryEBike sends that whole string as plateNo.
                qrCode = "https://rental.example/download.html?id=" + content;
                queryEBike();
            }
        }

        // The camera result is saved as a JPEG at quality 100 over ebikeImgFileName, which
        // submitReport uploads later.
        if(resultCode == RESULT_OK && requestCode == 79001) {
            Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
            if (bitmap != null) {
                try {
                    FileOutputStream saveImgOut = new FileOutputStream(ebikeImgFileName);
                    // If writing fails, the exception is only logged and the preview below is
                    // still shown, but submitReport then finds no file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, saveImgOut);
                    saveImgOut.flush();
                    saveImgOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These views belong to the out-of-area dialog; they are null when that dialog was
                // cancelled, and then only the file is written.
                if(iv_ebikeCapture != null){
                    iv_ebikeCapture.setImageBitmap(bitmap);
                }
                if(tv_ebikeEndOpration != null){
                    tv_ebikeEndOpration.setText("结束行程");
                    // The photo button's listener is replaced, so after a picture is taken the
                    // same button submits the report instead of opening the camera again.
                    tv_ebikeEndOpration.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitReport();
                        }
                    });
                }
            }
        }
    }

    /**
     * Function - 提交车辆图片并上报
     */
    private void submitReport(){
        // Uploads the saved photo for review and, if the upload succeeds, continues the normal
        // return through endRide.
        File ebikeImg = new File(ebikeImgFileName);
        if(ebikeImg == null || !ebikeImg.exists()){
            showToast("未获取到电踏车图片");
            return;
        }

        RequestParams params = new RequestParams(baseUrl + "/bikeworkOrde");
        params.addParameter("userid", userId);
        params.addParameter("description", "停车区外审核");
        // The photo is added as a body parameter and the request is multipart, so it is sent as a
        // file part of the POST.
        params.setMultipart(true);
        params.addBodyParameter("file", ebikeImg);

        final MyProgressDialog pd = MyProgressDialog.createDialog(this);
        pd.setMessage("提交图片中...");
        pd.show();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd != null) {
                    pd.dismiss();
                }
                try {
                    JSONObject outer = new JSONObject(result);
                    if(outer.optBoolean("boolResult")){
                        JSONObject inner = outer.optJSONObject("obj");
                        String code = inner.optString("code");
                        if("SUCCESS".equals(code)){
                            showToast("图片上传成功");
                            // endRide runs only after a SUCCESS code, so a rejected upload leaves
                            // the ride open and the dialog on screen.
                            endRide();
                        }else {
                            showToast("图片上传失败："+inner.optString("msg"));
                        }
                    }else {
                        showToast(outer.optString("desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error here also shows a toast and does not return the bike.
                    showToast("数据解析异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd != null) {
                    pd.dismiss();
                }
                showToast("请求服务器异常:");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view resumes before the order check, so the map is ready when queryOrder redraws
        // the fence.
        mMapView.onResume();
        // Reloading the order on every resume keeps the buttons in step with the server after any
        // other screen or app was in front.
        queryOrder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the map view; the location client keeps running until deactivate
        // or onDestroy.
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map view store its own state in the bundle that onCreate passes back to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 内部类自定义定位回调
     */
    private class MyAMapLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Error code 0 marks a valid fix; failed fixes are dropped without updating
            // currentAMapLocation or the map.
            if (aMapLocation.getErrorCode() == 0) {
                currentAMapLocation = aMapLocation;
                // This forwards the fix to AMap, which draws the location dot; mListener is the
                // listener given in activate.
                mListener.onLocationChanged(aMapLocation);
                if(isFirstLoc){
                    // The zoom to level 15 and the centring on the fix happen only on the first
                    // fix; later fixes leave the camera where the user moved it.
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude())));
                    isFirstLoc = false;
                    // Both requests read currentAMapLocation, which was assigned just above, so
                    // they always have a position to send.
                    getEBikeList();

                    getPolygon();
                }
            }
        }
    }

    /**
     * Short toast used by every callback in this class to report success and failure.
     */
    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }
}
