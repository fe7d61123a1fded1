/*
 * Holds the six values a connection's open reports, all of them final. The copy that
 * ConnectionContext keeps answers block-fetch, keyset, row-id, cancel and timeout questions
 * without change and without asking the server again.
 */
package com.solsario.sequelink.ctxt;

/**
 * The data source's values, as the server reports them when a connection is opened.
 */
public class CtxtAttributes {
    private final int blockFetchSize;
    private final boolean cancel;
    private final boolean queryTimeout;
    private final String keysetName;
    private final int keysetSize;
    private final int rowIdOptions;

    /**
     * Arguments are stored as given, with no range or null checks.
     */
    public CtxtAttributes(int blockFetchSize, boolean cancel, boolean queryTimeout, String keysetName,
                          int keysetSize, int rowIdOptions) {
        this.blockFetchSize = blockFetchSize;
        this.cancel = cancel;
        this.queryTimeout = queryTimeout;
        this.keysetName = keysetName;
        this.keysetSize = keysetSize;
        this.rowIdOptions = rowIdOptions;
    }

    public int getBlockFetchSize() {
        return blockFetchSize;
    }

    public String getKeysetName() {
        return keysetName;
    }

    public int getKeysetSize() {
        return keysetSize;
    }

    public int getRowIdOptions() {
        return rowIdOptions;
    }

    public boolean supportsCancel() {
        return cancel;
    }

    public boolean supportsQueryTimeout() {
        return queryTimeout;
    }
}
