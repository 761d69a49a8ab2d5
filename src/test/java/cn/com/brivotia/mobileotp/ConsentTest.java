package cn.com.brivotia.mobileotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 1, consent: the two links open the documents, Agree remembers it and goes on, Disagree
 * closes and the next launch asks again.
 */
public class ConsentTest extends AppTestBase {

    private ProtocolPrivacyActivity consent() {
        return Robolectric.buildActivity(ProtocolPrivacyActivity.class).setup().get();
    }

    /** Taps the link over the given words; true if it opens a screen showing the document. */
    private boolean linkOpens(TextView text, int linkRes, int docRes) throws Exception {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            CharSequence words = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span));
            if (app.getString(linkRes).contentEquals(words)) {
                span.onClick(text);
                ViewGroup content = start(nextStarted()).findViewById(android.R.id.content);
                TextView body = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
                return app.getString(docRes).contentEquals(body.getText());
            }
        }
        return false;
    }

    @Test
    public void linksOpenDocumentsAndAgreeGoesOn() throws Exception {
        ProtocolPrivacyActivity activity = consent();
        TextView text = activity.findViewById(R.id.protocol_privacy_permission_alarm_explain);
        assertTrue(linkOpens(text, R.string.permission_alarm_explain2, R.string.user_protocol_text));
        assertTrue(linkOpens(text, R.string.permission_alarm_explain4, R.string.privacy_policy_text));

        click(activity, R.id.protocol_privacy_agree);
        assertEquals(false, store.get("isOpenPrivacyPolicyDescription", true));
        assertTrue(activity.isFinishing());
        Intent next = nextStarted();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The splash goes on now: it neither closes nor sends the user back here.
        assertFalse(Robolectric.buildActivity(SplashActivity.class, next).create().get().isFinishing());
        assertEquals(null, nextStarted());
    }

    @Test
    public void disagreeClosesAndNextLaunchAsksAgain() {
        store.put("isOpenPrivacyPolicyDescription", false);
        ProtocolPrivacyActivity activity = consent();
        click(activity, R.id.protocol_privacy_disagree);
        assertTrue(activity.isFinishing());
        assertEquals(null, nextStarted());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1000);
        assertTrue(splash.isFinishing());
        assertEquals(ProtocolPrivacyActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The finished splash neither asks for permissions nor opens the login.
        assertEquals(null, nextStarted());
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());
    }
}
