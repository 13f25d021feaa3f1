/*
 * Serves a grid of text buttons with single-select, radio or capped multi-select behaviour.
 * clickArray runs parallel to the data, with 1 marking a selected item; flag counts selections in
 * multi-select mode. getView colours each item from its flag and sends item clicks to the
 * SelectItemClick callback with the clicked view, whose tag under itemViewID holds the position.
 * setClick only updates the flags and redraws nothing, so the colours change only after the
 * adapter is refreshed. getSelectData and setSelectData read and seed the selection by index.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrefen.chargingpile.R;

import java.util.ArrayList;
import java.util.List;

public class GridButtonAdapter extends BaseAdapter {

    public interface SelectItemClick {
        void selectItemClick(View view);
    }

    public class ViewHolder {
        View itemView;
        TextView textView;
    }

    private Context mContext;
    private ArrayList<String> mData;
    /**
     * Holds one 0-or-1 entry per data item; the constructor and notifyDataSetChanged keep its size
     * equal to the data size.
     */
    private ArrayList<Integer> clickArray=new ArrayList<>();
    /**
     * Starts at -1, with nothing picked; it counts picks beyond the first, so it ranges up to
     * maxSelect.
     */
    private int flag = -1; //0-启用多选，flag记录选中个数
    /**
     * Holds the limit minus one, so the default 0 means single-select. setMaxSelect(3) stores 2,
     * and flag running from -1 to 2 allows three picks.
     */
    private int maxSelect = 0;
    private boolean justSelect = false;
    private boolean isClick = true; // 是否允许点击
    private int pos;
    private int sourceId; // item布局资源ID
    private int itemViewID, textViewID;
    private int itemViewBackgroundResID, itemViewSelectedBackgroundResID;
    private int textColor, textSelectedColor;
    private boolean radioMode = false;
    private SelectItemClick selectItemClick;

    /**
     * The colour arguments are colour resource ids, resolved through getColor in getView, not
     * colour values.
     */
    public void setResource(int bgID, int selectBgID, int textColorID, int selectTextColorID) {
        itemViewBackgroundResID = bgID;
        itemViewSelectedBackgroundResID = selectBgID;
        textColor = textColorID;
        textSelectedColor = selectTextColorID;
    }

    public GridButtonAdapter(Context context, ArrayList<String> data, int _resourceId,
                                int _itemViewID, int _textViewID,
                                SelectItemClick _selectItemClick) {
        mContext = context;
        mData = data;
        sourceId=_resourceId;
        itemViewID = _itemViewID;
        textViewID = _textViewID;
        // A negative item view id makes the text view itself the clickable item that carries the
        // background.
        if(itemViewID < 0) itemViewID = textViewID;
        selectItemClick=_selectItemClick;
        for (int i = 0; i < mData.size(); i++) {
            clickArray.add(0); //初始化点击标志
        }

        itemViewBackgroundResID = R.drawable.grid_item_bg_gray;
        itemViewSelectedBackgroundResID = R.drawable.grid_item_bg_orange;
        textColor = R.color.colorBlack;
        textSelectedColor = R.color.colorWhite;
    }

    public void setMaxSelect(int max) {
        maxSelect = max - 1;
    }

    /**
     * 设置【不限】和【多选】之间的逻辑关系。若justSelect = true，则【不限】和【多选】不能同时选中。
     * @param _justSelect
     */
    public void setFirstJustSelect(boolean _justSelect) {
        justSelect = _justSelect;
    }

    public void setRadioMode(boolean isRadioMode) {
        radioMode = isRadioMode;
    }

    //点击的时候调用
    public void setClick(int i) {
        // After setClickFalse, every click is ignored and the selection can change only through
        // setSelectData.
        if (isClick) {
            pos = i;
            if (maxSelect == 0) {//为只能单选状态时
                // In single-select mode, tapping the selected item clears it unless radio mode is
                // on, where it stays selected. Any other tap clears all entries and selects only
                // that one. flag is not touched in this mode.
                if (clickArray.get(i)==1 && !radioMode){
                    clickArray.set(i, 0);
                }else{
                    for (int j = 0; j < mData.size(); j++) {
                        clickArray.set(j, 0); // 为了让其它点击过的item还原为未被点击的状态
                    }
                    clickArray.set(i, 1);
                }
            } else { // 多选状态
                if(justSelect) {
                    //【不限】和【多选】不能同时选中实现
                    if (i == 0 && clickArray.get(0) == 0) {
                        for (int j = 0; j < mData.size(); j++) {
                            clickArray.set(j, 0); //为了让其它点击过的item还原为未被点击的状态
                        }
                        clickArray.set(i, 1);
                        flag = 0; //选中为【不限】，个数归零是关键
                    } else if(i != 0 && clickArray.get(0) == 1) {
                        clickArray.set(0, 0); //【不限】改为未选中
                        clickArray.set(i, 1);
                        flag = 0; //重新开始计数
                    }
                    else if(flag < maxSelect) { //选中但不是最大选择数时
                        if (clickArray.get(i) == 0) {
                            clickArray.set(i, 1);
                            flag++;
                        } else {
                            clickArray.set(i, 0);
                            flag--;
                        }
                    } else if(flag == maxSelect) {
                        if(clickArray.get(i) == 1) {
                            clickArray.set(i, 0);
                            flag--;
                        }
                        else {
                            Toast.makeText(mContext, "最多可选" + (maxSelect + 1) + "个！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    // Without the exclusive first item the counting is the same, but a pick over
                    // the limit is ignored without a toast.
                    if (flag < maxSelect) {
                        if (clickArray.get(i)==0) {
                            clickArray.set(i, 1);
                            flag++;
                        } else {
                            clickArray.set(i, 0);
                            flag--;
                        }
                    }
                    else if(flag == maxSelect) {
                        if(clickArray.get(i) == 1) {
                            clickArray.set(i, 0);
                            flag--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the selected indices in ascending order, and an empty list when nothing is selected.
     */
    public List<Integer> getSelectData() {
        List<Integer> data = new ArrayList<>();
        for(int i = 0; i < clickArray.size(); ++i) {
            if(clickArray.get(i) == 1) {
                data.add(i);
            }
        }

        return data;
    }

    /**
     * Marks are added on top of the current selection and negative indices are skipped; an index
     * at or beyond the data size throws. Starting from -1, seeding [1, 4] leaves flag at 1,
     * matching two picks.
     */
    public void setSelectData(List<Integer> data) {
        for(Integer index : data) {
            if(index >= 0) {
                clickArray.set(index, 1);
                flag ++;
            }
        }
    }

    public void setClickFalse() {
        isClick = false;
    }

    //显示的数目
    @Override
    public int getCount() {
        return mData.size();
    }

    //返回指定位置的数据
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The selection and its count are reset only when the size changes; replacing items with
        // the same count keeps old selections.
        if(clickArray.size() != mData.size()) {
            flag = -1;
            clickArray.clear();
            for (int i = 0; i < mData.size(); i++) {
                clickArray.add(0); //初始化点击标志
            }
        }
    }

    //item点击样式
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView==null){
            convertView=(LayoutInflater.from(mContext)).inflate(sourceId, parent,false);
            holder = new ViewHolder();
            holder.itemView = convertView.findViewById(itemViewID);
            holder.textView=(TextView) convertView.findViewById(textViewID);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        // The position is stored under the key itemViewID so the click callback can tell which
        // item the view belongs to.
        holder.itemView.setTag(itemViewID, position);
        holder.textView.setText(mData.get(position));
        Resources resource = mContext.getResources();
        if(clickArray.get(position) == 0){ //表示未被选中，显示为原色
            holder.itemView.setBackgroundResource(itemViewBackgroundResID);
            holder.textView.setTextColor(resource.getColor(textColor));
        }else{ //表示已被选中，显示为橙色
            holder.itemView.setBackgroundResource(itemViewSelectedBackgroundResID);
            holder.textView.setTextColor(resource.getColor(textSelectedColor));

        }

        // The listener is set again on every bind because a recycled view can show a different
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItemClick.selectItemClick(view);
            }
        });
        return convertView;
    }
}
