/*
 * Exposes static Java methods to page scripts through the prompt dialog hook. The constructor
 * scans the bridge class with signatureOf, storing each usable method under its name and type
 * codes, and buildScript turns the method names into the JS object. onProgressChanged evaluates
 * that script once per page. onJsPrompt parses the request; call then finds the method by the same
 * key the script builds, converts the arguments with convert and wraps the outcome with answer.
 */
package app.common.web;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.log.LogHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS to Java bridge that works through prompt() instead of addJavascriptInterface.
 * <p>
 * Every public static method of the bridge class whose first parameter is a WebView is offered to
 * the page as a function of a JS object named injectedName. The object is injected while the page
 * loads (onProgressChanged). A call from the page becomes
 * prompt('{"method":name,"types":"SN","args":[...]}'), onJsPrompt runs the matching Java method
 * with the WebView put first, and the answer goes back through JsPromptResult.confirm as
 * {"code":200,"result":value} (500 and the error text when the call fails).
 * <p>
 * Argument types: S string, N number, B boolean, O JSON object (or null).
 */
public class WebChromeBridge extends WebChromeClient {
    public static final String TAG = WebChromeBridge.class.getName();

    public final String injectedName;
    /**
     * Keyed by name_types. Overloads with different codes are separate entries, while the script
     * has one function per name, so the types the page sends pick the overload.
     */
    public final HashMap<String, Method> methods = new HashMap<String, Method>();
    public final String injectScript;
    /** The object is injected once per page; a new page is seen as the progress falling back. */
    public boolean injected = false;

    public WebChromeBridge(String injectedName, Class<?> injectedCls) {
        this.injectedName = injectedName;
        Set<String> names = new LinkedHashSet<String>();
        // getDeclaredMethods covers only methods declared in the class itself, not inherited ones.
        for (Method method : injectedCls.getDeclaredMethods()) {
            String signature = signatureOf(method);
            if (signature != null) {
                methods.put(signature, method);
                names.add(method.getName());
            }
        }
        injectScript = buildScript(injectedName, names);
    }

    /**
     * name_types for a public static method taking (WebView, ...) whose other parameters have a
     * type code; null for any other method.
     */
    public static String signatureOf(Method method) {
        int mod = method.getModifiers();
        if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) {
            return null;
        }
        Class<?>[] params = method.getParameterTypes();
        if (params.length == 0 || params[0] != WebView.class) {
            return null;
        }
        // Example: open(WebView, String, int) gives open_SN, and a method taking only a WebView
        // gives open_ with no codes.
        StringBuilder builder = new StringBuilder(method.getName()).append('_');
        for (int i = 1; i < params.length; i++) {
            String code = typeCode(params[i]);
            if (code == null) {
                return null;
            }
            builder.append(code);
        }
        return builder.toString();
    }

    public static String typeCode(Class<?> cls) {
        if (cls == String.class) {
            return "S";
        }
        // All number types share N, so f(WebView, int) and f(WebView, long) both map to f_N, and
        // the one scanned later replaces the other in methods.
        if (cls == int.class || cls == long.class || cls == float.class || cls == double.class
                || cls == Integer.class || cls == Long.class || cls == Float.class || cls == Double.class) {
            return "N";
        }
        if (cls == boolean.class || cls == Boolean.class) {
            return "B";
        }
        if (cls == JSONObject.class) {
            return "O";
        }
        return null;
    }

    public static String buildScript(String name, Set<String> methodNames) {
        StringBuilder js = new StringBuilder();
        js.append("(function(){");
        // This guard makes a second injection into the same page do nothing.
        js.append("if(window.").append(name).append(")return;");
        js.append("function call(m,a){");
        js.append("var t='',args=[];");
        js.append("for(var i=0;i<a.length;i++){var v=a[i],k=typeof v;");
        // null, undefined, objects and arrays are all sent as O, so a null passed for a string
        // parameter builds a key ending in O and finds only a JSONObject overload.
        js.append("if(k=='string'){t+='S';}else if(k=='number'){t+='N';}else if(k=='boolean'){t+='B';}else{t+='O';}");
        js.append("args.push(v===undefined?null:v);}");
        js.append("var r=prompt(JSON.stringify({method:m,types:t,args:args}));");
        // An empty or cancelled answer gives null, and a code other than 200 becomes a JS
        // exception carrying the error text.
        js.append("if(!r)return null;var o=JSON.parse(r);");
        js.append("if(o.code!=200){throw new Error(o.result);}return o.result;}");
        js.append("window.").append(name).append("={");
        boolean first = true;
        for (String methodName : methodNames) {
            if (!first) {
                js.append(',');
            }
            first = false;
            js.append(methodName).append(":function(){return call('").append(methodName)
                    .append("',arguments);}");
        }
        js.append("};})();");
        return js.toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Early progress belongs to a new page, whose window has no bridge object yet.
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.evaluateJavascript(injectScript, null);
            injected = true;
            LogHelper.debug(TAG, "inject " + injectedName);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        JSONObject request;
        try {
            request = new JSONObject(message);
        } catch (Exception e) {
            // a plain prompt() of the page, not a bridge call
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        // A JSON message without a method field is also left to the default handling.
        if (!request.has("method")) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        // confirm hands the JSON string back as the return value of prompt, and returning true
        // keeps the default dialog from showing.
        result.confirm(call(view, request));
        return true;
    }

    public final String call(WebView view, JSONObject request) {
        // Example: {method:'open',types:'SN',args:['a',3]} looks up open_SN.
        String signature = request.optString("method") + "_" + request.optString("types");
        try {
            Method method = methods.get(signature);
            if (method == null) {
                return answer(500, "no method " + signature);
            }
            Class<?>[] params = method.getParameterTypes();
            JSONArray args = request.optJSONArray("args");
            Object[] values = new Object[params.length];
            values[0] = view;
            for (int i = 1; i < params.length; i++) {
                // args starts at index 0 while the parameters start at 1, after the WebView. A
                // missing or JSON null argument becomes null, which makes invoke fail for a
                // primitive parameter and yields a 500 answer.
                Object arg = args == null || args.isNull(i - 1) ? null : args.get(i - 1);
                values[i] = convert(params[i], arg);
            }
            // The static method is invoked with a null target; a void method returns null, which
            // is sent as JSON null.
            return answer(200, method.invoke(null, values));
        } catch (Exception e) {
            LogHelper.error(TAG, "call " + signature + ": " + e);
            // An exception thrown inside the method arrives wrapped in InvocationTargetException,
            // whose own message may be null; String.valueOf then sends the text null.
            return answer(500, String.valueOf(e.getMessage()));
        }
    }

    public static Object convert(Class<?> cls, Object arg) {
        // JSON parsing yields Integer, Long or Double, so 3.7 passed to an int parameter arrives
        // as 3; values that are not numbers, and numbers for other parameter types, pass through
        // unchanged.
        if (arg instanceof Number) {
            Number number = (Number) arg;
            if (cls == int.class || cls == Integer.class) {
                return number.intValue();
            } else if (cls == long.class || cls == Long.class) {
                return number.longValue();
            } else if (cls == float.class || cls == Float.class) {
                return number.floatValue();
            } else if (cls == double.class || cls == Double.class) {
                return number.doubleValue();
            }
        }
        return arg;
    }

    public static String answer(int code, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // A null value is stored as JSONObject.NULL so that the result key is always present.
            json.put("result", value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
        }
        return json.toString();
    }
}
