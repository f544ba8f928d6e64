/*
 * Wraps the activity's nodeKey as a one-argument function object that maps a Node to its string
 * key.
 */
package com.telsalor.proxy.lite

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver must be a MainActivity, because invoke casts it and any other type throws
 * ClassCastException.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ConnectButtonPick(receiver: Any?) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "nodeKey", "nodeKey(Lcom/telsalor/proxy/lite/Node;)Ljava/lang/String;", 0), (Node) -> String { override fun invoke(node: Node): String = (receiver as MainActivity).nodeKey(node) }
