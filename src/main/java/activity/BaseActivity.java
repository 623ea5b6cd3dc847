package activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Sets the content view from getLayoutResId() and binds it in initView(), so a subclass's onCreate
 * goes on with its views bound.
 */
public abstract class BaseActivity extends Activity {

    protected abstract int getLayoutResId();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        initView();
    }
}
