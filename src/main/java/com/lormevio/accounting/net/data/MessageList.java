/*
 * Wraps one list of MessageItem, the type nested in MessageListResponse; getMessages returns that
 * list itself.
 */
package com.lormevio.accounting.net.data;

import java.util.List;

/**
 * One page of messages, newest first.
 */
public class MessageList {

    private List<MessageListResponse.MessageItem> messages;

    public List<MessageListResponse.MessageItem> getMessages() {
        return messages;
    }
}
