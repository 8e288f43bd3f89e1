package com.draletro.torch.bean;

/**
 * Holds one int, such as a skin's drawable id.
 */
public class IntBox {
    /**
     * Fixed at construction, so an instance can be shared freely.
     */
    private final int value;

    public IntBox(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
