/*
 * Adapter that draws each repeat segment as a row showing its A and B points as clock times, plus
 * a checkbox image for its mark. getView converts the stored points to seconds and formats them
 * with secToTime, which pads each field through unitFormat.
 */
package android.jiangsp.avrepeaterble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class SentenceitemAdapter extends ArrayAdapter<CSentenceofTitle> {
    public int resId;
    private Context context;

    public SentenceitemAdapter(Context context, int textViewResourceId, List<CSentenceofTitle> objects)
    {
        super(context, textViewResourceId, objects);
        resId = textViewResourceId;
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CSentenceofTitle sentenceofTitle = getItem(position); // 获取当前项的title实例
        View view;
        view = LayoutInflater.from(getContext()).inflate(resId, parent, false);

        TextView textViewPotAB = view.findViewById(R.id.textViewPotAB);
        int pointA, pointB;
        // Integer division by 1000 drops the fraction, so 65999 becomes 65 and shows as 01:05.
        pointA = sentenceofTitle.repeatPointA / 1000;
        pointB = sentenceofTitle.repeatPointB / 1000;
        String mytitle = "[A: " + secToTime(pointA) + "     B: " +secToTime(pointB) + "]";
        textViewPotAB.setText(mytitle);


        ImageView imageView = view.findViewById(R.id.imageViewChk);
        if (sentenceofTitle.isselected) {
            imageView.setImageResource(android.R.drawable.checkbox_on_background);
        } else {
            imageView.setImageResource(android.R.drawable.checkbox_off_background);
        }

        return view;
    }

    /**
     * Zero or fewer seconds give "00:00". Under an hour gives mm:ss, so 125 gives "02:05". An hour
     * or more gives hh:mm:ss, so 3725 splits into hour 1, minute 2, second 5 and gives "01:02:05".
     * From 100 hours on, the text is fixed at "99:59:59".
     */
    private String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0) {
            return "00:00";
        }
        minute = time / 60;
        if (minute < 60) {
            second = time % 60;
            timeStr = unitFormat(minute) + ":" + unitFormat(second);
        }
        else {
            hour = minute / 60;
            if (hour > 99) {
                return "99:59:59";
            }
            minute = minute % 60;
            second = time -hour*3600 - minute * 60;
            timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
        }
        return timeStr;
    }
    /**
     * Pads 0 to 9 to two digits; any other value, including a negative one, is printed as it is.
     */
    private String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        }
        else {
            retStr = "" + i;
        }
        return retStr;
    }
}
