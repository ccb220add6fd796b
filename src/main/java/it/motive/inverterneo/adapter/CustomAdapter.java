/*
 * Renders ModbusItem records as rows of two kinds. Group headers show only a title. Data rows show
 * a number, type, description, bracketed measure unit and a value rounded to a number of decimals
 * taken from the item's scale factor. getView hands off to getViewOptimize, which reuses a
 * recycled row only when it is the same kind as the item; otherwise it inflates the matching
 * layout and stores a ViewHolder in the view's tag. Every holder has all six fields set, so one
 * block of setText calls serves both kinds.
 */
package it.motive.inverterneo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.motive.inverterneo.R;

import java.math.BigDecimal;
import java.util.List;

public class CustomAdapter extends ArrayAdapter<ModbusItem> {

      /**
       * Layout resource inflated for data rows; header rows always use their own fixed layout.
       */
      int textViewResourceId = 0;

      public CustomAdapter(Context context, int textViewResourceId, List<ModbusItem> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
      }

      private int getItemViewTypeFromView(View view) {
            int viewtype;
            // Kind 1 marks a header row, recognised by the view's id; any other id counts as a
            // data row, matching the 1/0 computed from isGroupHeader.
            if (view.getId() == R.id.TitleViewRow) viewtype = 1;
            else viewtype = 0;
            return viewtype;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

            return getViewOptimize(position, convertView, parent);
      }

      public View getViewOptimize(int position, View convertView, ViewGroup parent) {
         ModbusItem singleModbusItem = getItem(position);
         int listItem_ItemViewType = (singleModbusItem.isGroupHeader()) ? 1 : 0;

         ViewHolder holder = null;
         // A recycled row of the other kind lacks the TextViews this item needs, so it is dropped
         // and a new one is inflated.
         if (convertView == null || getItemViewTypeFromView(convertView) != listItem_ItemViewType) {
               // The view is not a view we can re-use, so inflate a new one.
               LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               holder = new ViewHolder();

               if (singleModbusItem.isGroupHeader()) {
                     convertView = inflater.inflate(R.layout.modbusrow_title, null);
                     holder.title = (TextView) convertView.findViewById(R.id.textViewTitle);
                     // Detached TextViews fill the fields a header layout lacks, so the shared
                     // setText calls below need no null checks; text set on them is never shown.
                     holder.number = new TextView(getContext());
                     holder.Type = new TextView(getContext());
                     holder.description = new TextView(getContext());
                     holder.measure_unit = new TextView(getContext());
                     holder.value = new TextView(getContext());
               } else {
                     convertView = inflater.inflate(this.textViewResourceId, null);
                     holder.number = (TextView) convertView.findViewById(R.id.textViewNumber);
                     holder.Type= (TextView) convertView.findViewById(R.id.TextViewType);
                     holder.description= (TextView) convertView.findViewById(R.id.textViewDescription);
                     holder.measure_unit= (TextView) convertView.findViewById(R.id.textViewMeasureUnit);
                     holder.value = (TextView) convertView.findViewById(R.id.textViewValue);

                     // font
                     Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),  "fonts/DS-DIGI.TTF");
                     holder.value.setTypeface(myTypeface);
                     // color
                     holder.value.setTextColor(getContext().getResources().getColor(R.color.yellow));
                     holder.value.setShadowLayer(20, 0, 0, getContext().getResources().getColor(R.color.yellow));

                     // Likewise a detached title view, since data rows show no title.
                     holder.title = new TextView(getContext());
               }

               // Associate the holder with the view for later lookup.
               convertView.setTag(holder);
         } else {
               // View is being recycled, retrieve the viewHolder object from tag
               // to get fast access to the TextView (save the need for calls to findViewById ()).
               holder = (ViewHolder) convertView.getTag();
         }

         // Populate the data from the data object via the viewHolder object into the template view.
         holder.title.setText(singleModbusItem.getTitle());
         // Concatenation turns the id into a String; passing an int to setText would be read as a
         // string resource id.
         holder.number.setText(""+singleModbusItem.getID());
         holder.Type.setText(singleModbusItem.getType());
         holder.description.setText(singleModbusItem.getDescription());
         holder.measure_unit.setText("[" + singleModbusItem.getMeasureUnit() + "]");
            // The decimal count is log10 of the scale factor, cast down to int: a factor of 100
            // gives 2, so 12.3456 shows as 12.35, while 50 gives 1.69, so 1 decimal.
            holder.value.setText(DoubletoString(singleModbusItem.getValue(), (int)Math.log10(singleModbusItem.getScaleFactor())));
         // Return the completed view to render on screen.
         return convertView;
      }

          private class ViewHolder {
          public TextView Type;
          public TextView title;
          public TextView number;
          public TextView description;
          public TextView measure_unit;
          public TextView value;
      }

        /**
         * new BigDecimal(d) keeps the exact binary value before rounding half up, so 2.675, stored
         * slightly below, becomes 2.67 at two places.
         */
        public String DoubletoString(double d, int positions) {
        return (new BigDecimal(d)).setScale(positions, BigDecimal.ROUND_HALF_UP).toString();
    }

}
