package com.vmware.vise.data.query;

/**
 * A data query; only named by this library.
 */
public class QuerySpec {
}
