/*
 * A model of one ad template, read from and written to JSON by jsoniter. It holds the id, order
 * and size, plus the raw ad list as untyped Any values. template_type is read as a numeric string
 * code through setTemplateType and written back as the enum's integer value. getAlistAs converts
 * the stored entries into a chosen AdItem2 subtype when the caller needs them.
 */
package com.lormevio.accounting.ad.template;

import android.text.TextUtils;

import com.lormevio.accounting.ad.AdTemplateType;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告信息模板类。包含模板id、模板类型、模板内容等
 *
 */
public class AdTemplate {

    @JsonProperty("template_id")
    private String templateId;

    @JsonIgnore
    private AdTemplateType templateType;

    @JsonProperty("alist")
    private List<Any> alist;

    @JsonProperty("template_order")
    private int templateOrder;

    @JsonProperty("template_size")
    private int templateSize;

    @JsonWrapper
    public void setTemplateType(@JsonProperty("template_type") String code) {
        if(TextUtils.isEmpty(code)) {
            throw new IllegalArgumentException("ad no template_type config!");
        }
        templateType = AdTemplateType.fromValue(Integer.valueOf(code));
    }

    @JsonUnwrapper
    public void writeTemplateType(JsonStream stream) throws IOException {
        stream.writeObjectField("template_type");
        // Writes JSON null when no type was set.
        stream.writeVal(templateType != null ? templateType.getValue() : null);
    }

    public String getTemplateId() {
        return templateId;
    }

    public AdTemplateType getTemplateType() {
        return templateType;
    }

    public List<Any> getAlist() {
        return alist;
    }

    public int getTemplateOrder() {
        return templateOrder;
    }

    public int getTemplateSize() {
        return templateSize;
    }

    /**
     * Requires alist to be non-null. Each entry is converted with Any.as into a new list, in the
     * same order as alist.
     */
    public <T extends AdItem2> List<T> getAlistAs(Class<T> clazz) {
        List<T> list = new ArrayList<>(alist.size());
        for (Any any : alist) {
            list.add(any.as(clazz));
        }
        return list;
    }
}
