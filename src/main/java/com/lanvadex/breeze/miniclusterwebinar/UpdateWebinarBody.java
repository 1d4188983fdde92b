package com.lanvadex.breeze.miniclusterwebinar;

/** One patch operation on a registered webinar (op, path of the field, new value, value type). */
public class UpdateWebinarBody {
    private final String op, path, value, type;

    public UpdateWebinarBody(String op, String path, String value, String type) {
        this.op = op;
        this.path = path;
        this.value = value;
        this.type = type;
    }
}
