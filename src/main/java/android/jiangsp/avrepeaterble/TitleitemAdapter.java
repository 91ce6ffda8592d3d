/*
 * Adapter that draws each file entry as its title with a checked or unchecked checkbox image taken
 * from the entry's mark, inflating a new row view on every getView call.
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

class TitleitemAdapter extends ArrayAdapter<CTitleoffile> {
    /**
     * Layout resource inflated for each row, passed in by the caller.
     */
    public int resId;
    private Context context;

    public TitleitemAdapter(Context context, int textViewResourceId, List<CTitleoffile> objects)
    {
        super(context, textViewResourceId, objects);
        resId = textViewResourceId;
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CTitleoffile titleoffile = getItem(position); // 获取当前项的title实例
        View view;
        view = LayoutInflater.from(getContext()).inflate(resId, parent, false);

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(titleoffile.title);
        ImageView imageView = view.findViewById(R.id.imageView);
        // Shows the mark that a long press in TitleActivity toggles.
        if (titleoffile.isselected) {//判断是否选中

            imageView.setImageResource(android.R.drawable.checkbox_on_background);
        } else {
            imageView.setImageResource(android.R.drawable.checkbox_off_background);
        }

        return view;
    }
}
