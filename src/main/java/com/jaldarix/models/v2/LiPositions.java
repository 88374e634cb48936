/*
 * Gson model of a list wrapper whose JSON count key is "_total". values starts as an empty list,
 * so a response with no "values" key still leaves getValues non-null.
 */
package com.jaldarix.models.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LiPositions {
	@Expose
    @SerializedName("_total")
    private Integer total;
	@Expose
    private List<LiValue> values = new ArrayList<LiValue>();

	public Integer getTotal() {
			return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public List<LiValue> getValues() {
		return values;
	}

	public void setValues(List<LiValue> values) {
		this.values = values;
	}
}
