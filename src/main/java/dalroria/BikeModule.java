/*
 * Exposes native Android features to React Native JavaScript: payment start-up, map screens for
 * bike stations and car parks, and the e-bike and substitute-driving screens. Each call with a JS
 * Callback first hands it to the MainApplication singleton through a setter and then starts native
 * work. The constructor forwards every activity result to EzfMpAssist. Every method dereferences
 * getCurrentActivity(), so it needs a foreground activity when JS calls it.
 */
package dalroria;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mibelix.EBikeActivity;
import com.mibelix.GetTnTask;
import com.mibelix.MainApplication;
import com.mibelix.MapActivity;
import com.mibelix.ParkingMapActivity;
import com.mibelix.SubstituteDrivingActivity;
import com.selsatix.ezfmp.EzfMpAssist;

import entity.BikeStation;
import entity.CarParking;
import entity.CarparkMarker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BikeModule extends ReactContextBaseJavaModule {

    /**
     * Holds the task most recently created by startPay. The dialog's cancel listener reads this
     * field only when it fires, so it cancels whichever task is stored at that moment.
     */
    private GetTnTask getTnTask = null;

    public BikeModule(ReactApplicationContext reactContext){
        super(reactContext);
        // 银联支付结果返回到宿主页面的onActivityResult，转交给支付结果处理
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // The forwarding ignores requestCode and resultCode. EzfMpAssist therefore
                // receives results from any activity this context launched, not just payment
                // screens.
                EzfMpAssist.handleIntent(getCurrentActivity(), data);
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.CXBike.
        return "CXBike";
    }

    //参数格式：金额;费率;银行代码;payId;预支付回调URL
    @ReactMethod
    public void startPay(String param, int payType, final Callback callback){
        // The callback is stored before the parameters are parsed, and nothing here catches
        // errors. A param with fewer than five fields throws ArrayIndexOutOfBoundsException after
        // the callback has been replaced. String.split drops trailing empty fields, so
        // "10;0.5;B1;P9;" yields only four elements and also fails. "10;0.5;B1;P9;u" gives money
        // "10", rate "0.5", bankId "B1", payId "P9" and prePayUrl "u".
        MainApplication.getAppInstance().setDoPayCallback(callback);
        String parameter[] = param.split(";");//金额;费率;银行代码;payId;预支付回调URL
       String money =  parameter[0];
       String rate = parameter[1];
       String bankId = parameter[2];
       String payId = parameter[3];
       String prePayUrl = parameter[4];

        final ProgressDialog dialog = ProgressDialog.show(getCurrentActivity(), "", "处理中...", true, true, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                getTnTask.cancel(true);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // The task is assigned to the field before execute(), so a cancel during execution reaches
        // it. The dialog is handed to the task together with the parsed values and the fixed first
        // argument "10001".
        getTnTask = new GetTnTask("10001",bankId, getCurrentActivity(), dialog,payType,payId,money,rate,prePayUrl);
        getTnTask.execute();

    }


    //参数格式：qid
    @ReactMethod
    public void payWithQid(String QID,String mode,Callback callback){
        MainApplication.getAppInstance().setDoPayCallback(callback);
        // The QID and mode from JavaScript are passed through unchanged to EzfMpAssist, with a
        // fixed identifier string and null as the last argument.
        EzfMpAssist.startPay(getCurrentActivity(),QID,mode,"selsatix10001mobilepay",null);
    }


    @ReactMethod
    public void showBikeStationOnMap(String jsonRes){
        try {
            // The strict getX accessors throw JSONException when a key is missing or has the wrong
            // type. One bad station aborts the whole list and falls through to the parse-error
            // toast. For example, {"boolResult":true,"obj":[]} only shows the "no station data"
            // toast.
            JSONObject jsonObj = new JSONObject(jsonRes);
            boolean boolRes = jsonObj.getBoolean("boolResult");
            if (boolRes){
                JSONArray array = jsonObj.getJSONArray("obj");
                if (array.length()<1){
                    Toast.makeText(getCurrentActivity(),"无站点数据",Toast.LENGTH_SHORT).show();
                }else {
                    BikeStation bikeStation = null;
                    ArrayList<BikeStation> stationList = new ArrayList<>();
                    JSONObject jsonObject = null;
                    for (int i=0;i<array.length();i++){
                        bikeStation = new BikeStation();
                        jsonObject = array.getJSONObject(i);
                        bikeStation.setStationName(jsonObject.getString("stationname"));
                        bikeStation.setAddress(jsonObject.getString("address"));
                        bikeStation.setDesc(jsonObject.getString("description"));
                        bikeStation.setId(jsonObject.getInt("id"));
                        bikeStation.setLatitude(jsonObject.getDouble("latitude"));
                        bikeStation.setLontitude(jsonObject.getDouble("longitude"));
                        bikeStation.setStationId(jsonObject.getString("stationid"));
                        stationList.add(bikeStation);
                    }
                    Intent intent = new Intent(getCurrentActivity(), MapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    // The whole list travels as one Serializable extra under "StationList". The
                    // receiving activity has to read it with that exact key.
                    bundle.putSerializable("StationList",stationList);
                    intent.putExtras(bundle);
                    getCurrentActivity().startActivity(intent);
                }
            }else {
                Toast.makeText(getCurrentActivity(),"站点数据获取失败",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getCurrentActivity(),"站点数据解析异常",Toast.LENGTH_SHORT).show();
        }
    }
    @ReactMethod
    public void showCarParkingOnMap(String jsonRes){
        try {
            JSONObject res = new JSONObject(jsonRes);
            boolean boolRes = res.getBoolean("boolResult");
            if (boolRes){
                // optJSONArray returns null when "obj" is missing. The length() call then throws
                // NullPointerException, which the catch below turns into the parse-error toast.
                JSONArray array = res.optJSONArray("obj");
                if (array.length()<1){
                    Toast.makeText(getCurrentActivity(),"无停车场数据",Toast.LENGTH_SHORT).show();
                }else {
                    ArrayList<CarParking> list = new ArrayList<>();
                    CarParking carParking = null;
                    JSONObject jsonObject = null;
                    for (int i=0;i<array.length();i++){
                        carParking = new CarParking();
                        // A non-object element makes optJSONObject return null, which also ends in
                        // the catch. Missing numeric fields default silently: optInt gives 0 and
                        // optDouble gives NaN.
                        jsonObject = array.optJSONObject(i);
                        carParking.setFreeLotsNum(jsonObject.optInt("noparknum"));
                        carParking.setId(jsonObject.optInt("id"));
                        carParking.setLat(jsonObject.optDouble("latitude"));
                        carParking.setLon(jsonObject.optDouble("longitude"));
                        carParking.setName(jsonObject.optString("name"));
                        // A missing "type" gives optString "", and Integer.parseInt("") throws
                        // NumberFormatException. That aborts the whole list.
                        carParking.setType(Integer.parseInt(jsonObject.optString("type")));
                        JSONArray carPackobj = jsonObject.optJSONArray("markerList");
                        List<CarparkMarker> carparkMarkerList = new ArrayList<>();
                        // The null check in the loop condition turns a missing "markerList" into
                        // an empty marker list instead of an error.
                        for (int j=0;carPackobj != null && j<carPackobj.length();j++){
                            CarparkMarker marker = new CarparkMarker();
                            JSONObject object = carPackobj.optJSONObject(j);
                            marker.setId(object.optInt("id"));
                            marker.setLatitude(object.optDouble("latitude"));
                            marker.setLongitude(object.optDouble("longitude"));
                            carparkMarkerList.add(marker);
                        }
                        carParking.setMarkerList(carparkMarkerList);
                        list.add(carParking);
                    }
                    Intent intent = new Intent(getCurrentActivity(), ParkingMapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CarParkingList",list);
                    intent.putExtras(bundle);
                    getCurrentActivity().startActivity(intent);
                }
            }else {
                Toast.makeText(getCurrentActivity(),"停车场数据获取失败",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getCurrentActivity(),"停车场数据解析异常",Toast.LENGTH_SHORT).show();
        }
    }

    //打开电踏车页面，支付时回传订单号
    @ReactMethod
    public void startEBike(String userId, String baseUrl, Callback callback){
        // There is no try/catch and no FLAG_ACTIVITY_NEW_TASK here. Unlike the map methods, a null
        // current activity fails in the Intent constructor. The stored callback replaces any
        // earlier e-bike callback.
        MainApplication.getAppInstance().setEbikeCallBack(callback);
        Intent intent = new Intent(getCurrentActivity(), EBikeActivity.class);
        intent.putExtra("UserId", userId);
        intent.putExtra("BaseUrl", baseUrl);
        getCurrentActivity().startActivity(intent);
    }

    //打开代驾页面，订单完成或取消时回传订单号
    @ReactMethod
    public void startSubstituteDriving(String userId, String userName, String url, Callback callback){
        // The driving callback is stored before launch, replacing any previous one. The three
        // strings are passed as extras under "UserId", "UserName" and "Url".
        MainApplication.getAppInstance().setDjCallBack(callback);
        Intent intent = new Intent(getCurrentActivity(), SubstituteDrivingActivity.class);
        intent.putExtra("UserId", userId);
        intent.putExtra("UserName", userName);
        intent.putExtra("Url", url);
        getCurrentActivity().startActivity(intent);
    }

}
