/*
 * Abstract callback handed in with a request and told of its reply, its failure or its timeout.
 */
package com.brivazo.tt.imservice.callback;

/**
 * 一个请求的回包回调，在收包线程上调用。onSuccess 的参数是回包体的
 * com.google.protobuf.CodedInputStream；未连接或发送失败时 onFaild，超时 onTimeout。
 */
public abstract class Packetlistener {

    public abstract void onSuccess(Object response);

    public abstract void onFaild();

    public abstract void onTimeout();
}
