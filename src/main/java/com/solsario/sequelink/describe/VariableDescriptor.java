package com.solsario.sequelink.describe;

/**
 * One described item of one column; a describe is VariableDescriptor[column][item].
 * Codes: 1 sspType, 2 size, 3 precision, 4 scale, 5 name.
 */
public class VariableDescriptor {
  protected int code;
  protected Object value;

  public VariableDescriptor(int code, Object value) {
    this.code = code;
    this.value = value;
  }

  public int getCode() {
    return code;
  }

  public Object getValue() {
    return value;
  }

  /**
   * value must be a Number; any other type throws ClassCastException, and null throws
   * NullPointerException.
   */
  public int getInt() {
    return ((Number)value).intValue();
  }
}
