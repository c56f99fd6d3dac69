/*
 * Base for parsers, giving each parser one Gson instance created on first use.
 */
package com.cydelor.network.shine.parser

import com.google.gson.Gson

abstract class AbstractParser<T> : IParser<T> {

    protected val gson: Gson by lazy { Gson() }

}
