/*
 * Adds totalPage beside the ApiResponse payload, which is a MessageList.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.net.ApiResponse;

/**
 * A page of the message list with the number of pages there are.
 */
public class MessageListResponse extends ApiResponse<MessageList> {

    private int totalPage;

    public int getTotalPage() {
        return totalPage;
    }

    /**
     * One message, with its id kept as a string and aid as an int, plus its title and content
     * text. MessageList holds these as its elements.
     */
    public static class MessageItem {
        private String id;
        private int aid;
        private String title;
        private String content;

        public String getId() {
            return id;
        }

        public int getAid() {
            return aid;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
