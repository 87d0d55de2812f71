package com.belvalor.pcmonitor;

import android.util.Base64;

import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Turns a transfer operation body for /files/op or /spool/op into the command text that
 * MonitorLink.signCommand signs: the operation, the transfer id and the operation's fields, one per
 * line. The body must hold exactly the fields of its operation; anything else throws
 * IllegalArgumentException before anything is signed. A chunk upload signs the SHA-256 of its data,
 * which must equal its digest field, so the signature covers the bytes too.
 */
final class FileProof {
    /** One request carries at most 192 KiB of file data. */
    static final int MAX_CHUNK = TransferQueue.CHUNK;

    private FileProof() {}

    static String command(JSONObject body) throws Exception {
        String op = body.optString("op");
        String id = body.optString("id");
        TransferQueue.validateId(id);
        StringBuilder command = new StringBuilder(op).append('\n').append(id);
        int fields;
        switch (op) {
            case "create": {
                String name = body.getString("name"), hash = body.getString("sha256");
                long size = integral(body, "size");
                TransferQueue.validate(name, size, hash);
                command.append('\n').append(name).append('\n').append(size).append('\n').append(hash);
                fields = 5;
                break;
            }
            case "put": {
                byte[] data = Base64.decode(body.getString("data"), Base64.NO_WRAP);
                String digest = digest(body);
                if (data.length == 0 || data.length > MAX_CHUNK
                        || !digest.equals(Http.hex(MessageDigest.getInstance("SHA-256").digest(data)))) {
                    throw new IllegalArgumentException("Некорректный блок файла");
                }
                command.append('\n').append(integral(body, "offset")).append('\n').append(digest);
                fields = 5;
                break;
            }
            case "read":
                command.append('\n').append(integral(body, "offset"));
                fields = 3;
                break;
            case "ack":
                command.append('\n').append(integral(body, "offset")).append('\n').append(digest(body));
                fields = 4;
                break;
            case "finish": {
                String hash = body.getString("sha256");
                if (!hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Некорректная контрольная сумма");
                command.append('\n').append(hash);
                fields = 3;
                break;
            }
            case "cancel": case "pause": case "resume":
                fields = 2;
                break;
            default:
                throw new IllegalArgumentException("Недоступная операция с файлом");
        }
        if (body.length() != fields) throw new IllegalArgumentException("Некорректные параметры операции с файлом");
        return command.toString();
    }

    /** A non-negative JSON integer; strings and fractions are refused. */
    private static long integral(JSONObject body, String name) throws Exception {
        Object value = body.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long) || ((Number) value).longValue() < 0) {
            throw new IllegalArgumentException("Некорректное смещение");
        }
        return ((Number) value).longValue();
    }

    private static String digest(JSONObject body) throws Exception {
        String digest = body.getString("digest");
        if (!digest.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Некорректная контрольная сумма");
        return digest;
    }
}
