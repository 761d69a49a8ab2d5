/*
 * The constructor inflates the bar's own layout into itself, paints it hard blue and keeps each
 * child view in a field, so callers can fetch the views or attach listeners without searching for
 * them again. The back area is wired to the hosting activity's onBackPressed, while the title area
 * and both icons wait for listeners from the caller.
 */
package cn.com.brivotia.mobileotp.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.R;

/**
 * Title bar with a back area on the left, a title area in the centre (title, product name and
 * popup arrow) and up to two icons on the right.
 */
public class CustomTitleBar extends RelativeLayout {
    private View backRlt;
    private LinearLayout textTitleLlt;
    private TextView titleText;
    private TextView productNameText;
    private ImageView popWindowArrowImg;
    private ImageView operationImg;
    private ImageView featuresImg;

    public CustomTitleBar(Context context) {
        // Passes no attributes to the two-argument constructor, so both paths inflate the same
        // layout.
        this(context, null);
    }

    public CustomTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This view is the parent of the inflated layout, so the children are found with
        // findViewById below.
        inflate(context, R.layout.view_custom_title_bar, this);
        setBackgroundColor(getResources().getColor(R.color.hard_blue));

        backRlt = findViewById(R.id.title_bar_back_rlt);
        textTitleLlt = findViewById(R.id.title_bar_title_llt);
        titleText = findViewById(R.id.title_bar_title_text);
        productNameText = findViewById(R.id.title_bar_product_name_text);
        popWindowArrowImg = findViewById(R.id.title_bar_pop_arrow_img);
        operationImg = findViewById(R.id.title_bar_operation_img);
        featuresImg = findViewById(R.id.title_bar_features_img);

        // Until setTitleText is called the bar shows the activity's own title.
        if (context instanceof Activity) {
            titleText.setText(((Activity) context).getTitle());
        }
        // getContext is cast to Activity here without the check above, so outside an activity a
        // back tap throws ClassCastException.
        backRlt.setOnClickListener(view -> ((Activity) getContext()).onBackPressed());
    }

    public View getBackRlt() {
        return backRlt;
    }

    public LinearLayout getTextTitleLltView() {
        return textTitleLlt;
    }

    public TextView getProductNameTitleTextView() {
        return productNameText;
    }

    public ImageView getPopWindowArrowImg() {
        return popWindowArrowImg;
    }

    public ImageView getOperationImgView() {
        return operationImg;
    }

    public void setTitleText(String title) {
        // Replaces the activity title shown since construction.
        titleText.setText(title);
    }

    public void setTextTitleLltOnClickListener(View.OnClickListener listener) {
        textTitleLlt.setOnClickListener(listener);
    }

    public void setOperationImgViewOnClickListener(View.OnClickListener listener) {
        // The operation icon's visibility is not changed here, unlike the features icon.
        operationImg.setOnClickListener(listener);
    }

    /**
     * The scan icon stays hidden until a listener is set.
     */
    public void setFeaturesImgViewOnClickListener(View.OnClickListener listener) {
        featuresImg.setOnClickListener(listener);
        featuresImg.setVisibility(View.VISIBLE);
    }
}
