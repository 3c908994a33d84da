/*
 * React Native view manager, registered as LineChartViewManager, that creates LineChart views and
 * fills them from a chartDatas prop. createViewInstance builds a chart that accepts touch but has
 * dragging and scaling off. setChartDatas rebuilds the single data set from scratch whenever the
 * prop is set and then redraws.
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.graphics.Color;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactProp;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class LineChartViewManager extends SimpleViewManager<LineChart>{
    public static final String REACT_CLASS = "LineChartViewManager";
    ReactApplicationContext rContext;

    @Override
    public String getName(){
        return REACT_CLASS;
    }

    @Override
    protected LineChart createViewInstance(ThemedReactContext reactContext){
        LineChart chartView = new LineChart(reactContext);
        chartView.setDescription("");
        chartView.setNoDataTextDescription("点击获得流量明细数据");
        // enable touch gestures
        chartView.setTouchEnabled(true);

        // disable scaling and dragging
        chartView.setDragEnabled(false);
        chartView.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chartView.setPinchZoom(false);
        return chartView;
    }

    @ReactProp (name = "chartDatas")
    public void setChartDatas(LineChart view,@Nullable ReadableMap map){
        if(map != null) {
            ReadableArray list = map.getArray("datas");
            ArrayList<Entry> yVals = new ArrayList<Entry>(); //y值
            ArrayList<String> xList = new ArrayList<String>(); //x值
            // The loop index is the entry's x position, so each value lines up with the label at
            // the same position in xList.
            for(int i = 0;i < list.size();i ++){
                ReadableMap item = list.getMap(i);
                String yVal = item.getString("y");
                String xVal = item.getString("x");
                // Rounds y to two decimals: "12.3456" times 100 is 1234.56, which rounds to 1235
                // and divides back to 12.35. A non-numeric y throws NumberFormatException out of
                // the setter.
                float tVal = Math.round(Float.parseFloat(yVal) * 100)/100f;
                yVals.add(new Entry(tVal, i));
                xList.add(xVal);
            }

            LineDataSet set1 = new LineDataSet(yVals, "一周流量明细(MB)");

            //dashed line
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);

            // black lines and points
            set1.setColor(Color.BLACK);
            set1.setCircleColor(Color.BLACK);

            // line thickness and filled points
            set1.setLineWidth(1f);
            set1.setDrawCircleHole(false);
            // text size of values
            set1.setValueTextSize(9f);

            // Only one data set is shown, but LineData takes a list.
            ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(xList, dataSets);
            // The x labels and the data set are attached together, and invalidate then forces a
            // redraw with the new data.
            view.setData(data);
            view.invalidate();
        }
    }
}
