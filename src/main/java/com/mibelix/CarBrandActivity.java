/*
 * Shows a two-pane car brand picker: a fixed list of index letters on one side and the brands
 * returned by a server on the other. onCreate injects the views, wires both lists to their
 * adapters and click listeners, then requests every brand. Tapping a letter runs the same request
 * again, filtered by that letter, and the response replaces brandList, which BrandAdapter reads on
 * every redraw. Tapping a brand returns its Chinese name to the calling activity and closes this
 * one.
 */
package com.mibelix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import entity.CarBrand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_car_brand)
public class CarBrandActivity extends Activity{
    @ViewInject(R.id.carbrand_lv_firstletter)
    private ListView lv_firstLetter;
    @ViewInject(R.id.carbrand_lv_brand)
    private ListView lv_brand;

    /**
     * Brands currently shown in lv_brand. The request callback swaps in a whole new list instead
     * of editing this one. BrandAdapter reads the field on each call, so notifyDataSetChanged
     * after a swap is enough.
     */
    private List<CarBrand> brandList;

    private FirstLetterAdapter firstLetterAdapter;
    private FirstLetterOnItemClickListener firstLetterOnItemClickListener;
    private BrandAdapter brandAdapter;
    private BrandOnItemClickListener brandOnItemClickListener;

    /**
     * Index entries shown in lv_firstLetter. Position 0 is the "all" entry and positions 1 to 26
     * are A to Z, so a list position is used directly as an array index.
     */
    private String[] firstLetterArr;
    /**
     * Root for both the brand list request and the logo image URLs built in BrandAdapter.
     */
    private final String BASE_URL = "http://api.example:9887";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before any @ViewInject field is used; otherwise lv_firstLetter and
        // lv_brand are still null below.
        x.view().inject(this);

        // Starts empty, so BrandAdapter.getCount returns 0 until the first response arrives.
        brandList = new ArrayList<>();
        firstLetterArr = buildFirstLetters();
        //firstLetterArr:(全部,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z)

        firstLetterAdapter = new FirstLetterAdapter();
        firstLetterOnItemClickListener = new FirstLetterOnItemClickListener();
        lv_firstLetter.setAdapter(firstLetterAdapter);
        lv_firstLetter.setOnItemClickListener(firstLetterOnItemClickListener);

        brandAdapter = new BrandAdapter();
        brandOnItemClickListener = new BrandOnItemClickListener();
        lv_brand.setAdapter(brandAdapter);
        lv_brand.setOnItemClickListener(brandOnItemClickListener);

        //请求品牌集合
        getCarBrandList("ALL");
    }

    /**
     * 构建首字母集合
     * @return
     */
    private String[] buildFirstLetters() {
        return new String[]{"全部", "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    }

    /**
     * 请求品牌集合
     * @param keyWord
     */
    private void getCarBrandList(String keyWord) {
        // The keyword is sent as a form parameter: "ALL" for every brand, or one capital letter to
        // filter by first letter.
        RequestParams params = new RequestParams(BASE_URL + "/carBrandService/getCarBrandList");
        params.addParameter("keyWord",keyWord);

        // Covers the screen until onSuccess or onError dismisses it. Each call to this method
        // opens its own dialog.
        final ProgressDialog pd = ProgressDialog.show(CarBrandActivity.this,"","获取品牌列表中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (pd!=null){
                    pd.dismiss();
                }

                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // When boolResult is false or missing, nothing changes: the old list stays on
                    // screen and no message is shown.
                    if (jsonObj.optBoolean("boolResult")){
                        JSONArray srcArr = jsonObj.optJSONArray("obj");
                        // Each JSON object becomes one CarBrand. optInt and optString return 0 and
                        // an empty string for missing keys instead of throwing.
                        List<CarBrand> desList = new ArrayList<CarBrand>();
                        for (int i = 0; i < srcArr.length(); i++) {
                            JSONObject jsonObject = srcArr.optJSONObject(i);
                            CarBrand cb = new CarBrand();
                            cb.setId(jsonObject.optInt("id"));
                            cb.setChiName(jsonObject.optString("brandnamechi"));
                            cb.setEnName(jsonObject.optString("brandnameeng"));
                            cb.setFirstLetter(jsonObject.optString("firstletter"));
                            cb.setLogoSuffix(jsonObject.optString("logosuffix"));
                            desList.add(cb);
                        }
                        // Replacing the whole list and then notifying redraws lv_brand with only
                        // the new results, so a letter filter never mixes with the results of an
                        // earlier one.
                        brandList = desList;
                        brandAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only a malformed body reaches this point; the dialog was already dismissed
                    // at the top of onSuccess.
                    showToast("数据解析异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (pd!=null){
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
     * 吐司
     * @param content
     */
    private void showToast(String content) {
        Toast.makeText(CarBrandActivity.this,content,Toast.LENGTH_SHORT).show();
    }

    /**
     * Draws one row per firstLetterArr entry. The click listener indexes the array by position
     * itself, so getItem and getItemId are not consulted.
     */
    private class FirstLetterAdapter extends BaseAdapter{

        private LayoutInflater layoutInflater;

        public FirstLetterAdapter() {
            layoutInflater = LayoutInflater.from(CarBrandActivity.this);
        }

        @Override
        public int getCount() {
            return firstLetterArr.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = layoutInflater.inflate(R.layout.item_brand_first_letter, null);
            TextView tv_itemLetter = (TextView) v.findViewById(R.id.item_first_letter_tv_letter);
            tv_itemLetter.setText(firstLetterArr[position]);
            return v;
        }
    }

    private class FirstLetterOnItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Sets the highlight drawn behind the pressed row to the brandgray color.
            lv_firstLetter.setSelector(R.color.brandgray);
            // Maps the display label back to the server keyword. Position 0 ("全部") sends "ALL",
            // which matches the request made in onCreate, and position 2 sends "B".
            String keyWord = firstLetterArr[position].equals("全部")? "ALL" :firstLetterArr[position];
            getCarBrandList(keyWord);
        }
    }

    private class BrandAdapter extends BaseAdapter{
        private LayoutInflater layoutInflater;

        public BrandAdapter() {
            layoutInflater = LayoutInflater.from(CarBrandActivity.this);
        }

        @Override
        public int getCount() {
            return brandList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = layoutInflater.inflate(R.layout.item_car_brand,null);

            CarBrand carBrand = brandList.get(position);

            ImageView iv_itemLogo = (ImageView) view.findViewById(R.id.item_car_brand_iv_logo);

            ImageOptions imageOptions = new ImageOptions.Builder()
                    .setIgnoreGif(false)
                    .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setFailureDrawableId(R.drawable.img_product_failed)
                    .setLoadingDrawableId(R.drawable.img_product_loading)
                    .build();
            // The logo URL joins the English name and its suffix. For example, enName "Name" with
            // logoSuffix ".png" loads BASE_URL + "/CarBrandLogo/Name.png". The loading drawable
            // shows while it loads, and the failure drawable shows if the fetch fails.
            x.image().bind(iv_itemLogo,BASE_URL +"/CarBrandLogo/"+ carBrand.getEnName() + carBrand.getLogoSuffix(),imageOptions);

            TextView tv_itemBrand = (TextView) view.findViewById(R.id.item_car_brand_tv_brand);
            tv_itemBrand.setText(carBrand.getChiName());
            return view;
        }
    }

    private class BrandOnItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            // The caller receives only the Chinese name, under "brand", with result code 8001; the
            // id, English name and letter are not passed back.
            intent.putExtra("brand",brandList.get(position).getChiName());
            setResult(8001,intent);
            finish();
        }
    }
}
