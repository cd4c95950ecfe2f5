package ax.cust.android.ebuy.ebuy.domain;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reply string of the Alipay SDK's PayTask.pay, e.g.
 * "resultStatus={9000};memo={...};result={...}". resultStatus "9000" means paid, "8000" pending,
 * anything else failed. Null or empty input leaves both values null.
 */
public class PayResult {
    /**
     * key={value}, where a value ends only at a "}" followed by ";key={" or the end, so a value
     * may itself hold ";" or "}".
     */
    private static final Pattern ENTRY = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        Matcher m = ENTRY.matcher(rawResult);
        while (m.find()) {
            if ("resultStatus".equals(m.group(1))) {
                resultStatus = m.group(2);
            } else if ("result".equals(m.group(1))) {
                result = m.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
