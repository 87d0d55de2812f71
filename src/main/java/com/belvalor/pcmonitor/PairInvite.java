/*
 * Checks that a pairing link is an https URI on the expected host with path /pair, then builds a
 * result holding a six-digit code and a "qr" object. The "qr" object always gets pc, server and
 * name, and then two optional groups. The first is a version-2 expiry group (v, exp, ready,
 * identity). The second is a LAN group (lan, port, pin). Each group is all-or-nothing. In
 * version-2 links the fragment may add a ticket and a key. Every rejection throws
 * IllegalArgumentException with a message shown to the user.
 */
package com.belvalor.pcmonitor;

import android.net.Uri;

import com.getcapacitor.JSObject;

final class PairInvite {
    static boolean isAppLink(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "app.example".equals(uri.getEncodedAuthority()) &&
                "/pair".equals(uri.getEncodedPath());
    }
    static JSObject parse(Uri uri) {
        // ticket and ek are accepted only in the fragment, so their presence in the query rejects
        // the link.
        if (!isAppLink(uri) || uri.toString().length() > 4096 || uri.getQueryParameterNames().contains("ticket") || uri.getQueryParameterNames().contains("ek")) throw invalid();
        String[] allowed = {"code","pc","server","name","lan","port","pin","identity","v","exp","ready"};
        // Repeating any listed name rejects the link, so getQueryParameter never silently picks
        // the first of two values.
        for (String name:allowed) if (uri.getQueryParameters(name).size()>1) throw invalid();
        String code=uri.getQueryParameter("code"), pc=uri.getQueryParameter("pc"), name=uri.getQueryParameter("name"), server=uri.getQueryParameter("server");
        if (code==null||!code.matches("[0-9]{6}")||!PcIdentity.validPc(pc)||!PcIdentity.SERVER.equals(server)||(name!=null&&name.length()>160)) throw invalid();
        JSObject qr=new JSObject().put("pc",pc).put("server",server).put("name",name);
        String v=uri.getQueryParameter("v"), exp=uri.getQueryParameter("exp"), ready=uri.getQueryParameter("ready"), identity=uri.getQueryParameter("identity"), fragment=uri.getEncodedFragment();
        // Any one version-2 field makes them all required: v must be 2, ready must be 1, and exp
        // must be 1 to 11 decimal digits.
        if (v!=null||exp!=null||ready!=null||identity!=null) {
            if (!"2".equals(v)||!"1".equals(ready)||exp==null||!exp.matches("[0-9]{1,11}")) throw invalid();
            // identity wins over pin as the key, and the chosen key must be 64 lowercase hex
            // characters.
            String legacy=uri.getQueryParameter("pin"); String key=identity!=null?identity:legacy; if (!PcIdentity.validPin(key)) throw invalid();
            long expires=Long.parseLong(exp), now=System.currentTimeMillis()/1000L;
            if (expires<=now) throw new IllegalArgumentException("Срок кода истёк. Покажите новый QR-код на компьютере.");
            // Expiry must lie at most 90 seconds ahead. For example, with now=1000, exp=1090
            // passes, exp=1091 is rejected, and exp=1000 counts as expired.
            if (expires>now+90L) throw invalid();
            qr.put("v",2).put("exp",expires).put("ready",true).put("pin",key);
        }
        String lan=uri.getQueryParameter("lan"), port=uri.getQueryParameter("port"), legacy=uri.getQueryParameter("pin");
        if (lan!=null||port!=null||legacy!=null) {
            if (lan==null||!Http.localIp(lan)||!PcIdentity.validPin(legacy)||port==null||!port.matches("[0-9]{1,5}")) throw invalid();
            // When both identity and pin are present they must be equal, because both end up as
            // the single "pin" value.
            if (identity!=null&&!identity.equals(legacy)) throw invalid();
            // The regex caps the port at five digits so parseInt cannot overflow, and the range
            // check then rejects values such as 0 or 70000.
            int number=Integer.parseInt(port);
            if (number<1||number>65535) throw invalid();
            qr.put("lan",lan).put("port",number).put("pin",legacy);
        }
        if ("2".equals(v)) {
            // The split keeps empty items, so a fragment like "a&&b" fails. Each item must be the
            // first ticket (32 hex characters, allowed only with a LAN group) or the first valid
            // ek key, and any duplicate throws.
            if (fragment != null) for (String item : fragment.split("&", -1)) {
                if (item.matches("ticket=[a-f0-9]{32}") && !qr.has("ticket") && lan != null) qr.put("ticket", item.substring(7));
                else if (!item.startsWith("ek=") || qr.has("ek") || !PairInviteKey.validPublicKey(item.substring(3))) throw invalid();
                else qr.put("ek", item.substring(3));
            }
            // A version-2 link that carries a LAN group must also carry a ticket.
            if (lan != null && !qr.has("ticket")) throw invalid();
        } else if (fragment != null) throw invalid();
        return new JSObject().put("code",code).put("qr",qr);
    }
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Нужен QR-код из окна привязки VM Monitor на компьютере.");
    }
}
