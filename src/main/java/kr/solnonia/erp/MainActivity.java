/*
 * Launcher activity that gives the updater base class its bootstrap and project addresses and
 * names TalrifenActivityExt as the class to start. The launching intent can replace both
 * addresses.
 */
package kr.solnonia.erp;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUpdatorActivity;

public class MainActivity extends TalrifenUpdatorActivity
{
    public MainActivity() {
        ///////////////////////////////////////////////////////////////////////
        // 실서버에서의 부트스트랩 주소를 입력하여 주십시요..
        ///////////////////////////////////////////////////////////////////////
        setBootstrapURL("http://erp.example:8088/app_scm/APPERP/_android_/start_android.json");
        setProjectURL("http://erp.example:8088/app_scm/APPERP/_android_/");
        //////////////////////////////////////////////////////////////////////

        setStartupClass(TalrifenActivityExt.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The resource manager is created and both addresses settled before super.onCreate runs.
        TalrifenResourceManager.createInstance(this);
        TalrifenResourceManager.getInstance().setDirect(false);

        Intent intent = getIntent();
        if(intent != null){
            String strBootstrapURL = intent.getStringExtra("bootstrapURL");
            String strProjectUrl = intent.getStringExtra("projectUrl");

            // Only a bootstrapURL extra triggers the override. projectUrl is then applied as
            // given, even if it is null.
            if(strBootstrapURL != null){
                setBootstrapURL(strBootstrapURL);
                setProjectURL(strProjectUrl);
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
	public void setContentView(View view)
	{
		super.setContentView(view);
	}

    /**
     * Estimates the screen diagonal in inches. Pixel counts are divided by densityDpi in integer
     * math, so 1200x1920 at 320 dpi gives sides of 3 and 6 and a diagonal of about 6.7, below the
     * 7-inch threshold.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // 스크린의 인치 계산
        int horizontal = dm.widthPixels / dm.densityDpi;
        int vertical = dm.heightPixels / dm.densityDpi;
        double diagonal = Math.sqrt((horizontal * horizontal) + (vertical * vertical));

        return diagonal >= 7;
    }
}
