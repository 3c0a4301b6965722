// Stand-in for the operator's billing service, which can't be had here. init registers the app; the pay
// screen answers unpaid (RESULT_CANCELED) for any pay code or sum. Only a test's own call of answerPaid
// makes it answer paid (result code 10), and only once init has run.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class PayActivity extends Activity {
	public static final String PAY_CODE = "paycode";
	public static final String MONEY = "money";
	private static boolean paid = false;
	private static String appId = null;

	public static void init(Context context, String id) {
		appId = id;
	}

	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(paid && appId != null ? 10 : RESULT_CANCELED, getIntent());
		finish();
	}
}
