package ar.com.mitedor.frontend_android.entities;

import ar.com.mitedor.frontend_android.pubsub.PubSubPojo;

import java.util.ArrayList;

/**
 * A query as Gson reads it from query/list and query/get. The list fills the summary fields; the
 * detail also brings the chat: its messages, the PubNub channel and keys, and the state texts.
 */
public class QueryResponse {
    private Integer idQuery;
    private String ticket;
    private String queryType;
    private String categoryType;
    private String queryDate;
    private String lastMessage;
    private Integer unreadMessages;
    /**
     * Only closed queries can be deleted.
     */
    private Boolean closed;
    /**
     * A finished query takes no more messages.
     */
    private Boolean finished;
    private String toolbarDescription;
    private String footerDescription;
    private ArrayList<PubSubPojo> messages = new ArrayList<>();
    private String channel;
    private String publishKey;
    private String subscribeKey;
    /**
     * Local UI state for multi-delete. It is not read from JSON and defaults to false.
     */
    private Boolean isSelectedForDelete = false;
    private Boolean isOnDeletingMode = false;

    public Integer getIdQuery() {
        return idQuery;
    }

    public String getTicket() {
        return ticket;
    }

    public String getQueryType() {
        return queryType;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public String getQueryDate() {
        return queryDate;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Integer getUnreadMessages() {
        return unreadMessages;
    }

    public Boolean getClosed() {
        return closed;
    }

    public Boolean getFinished() {
        return finished;
    }

    public String getToolbarDescription() {
        return toolbarDescription;
    }

    public String getFooterDescription() {
        return footerDescription;
    }

    public ArrayList<PubSubPojo> getMessages() {
        return messages;
    }

    public String getChannel() {
        return channel;
    }

    public String getPublishKey() {
        return publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public Boolean getSelectedForDelete() {
        return isSelectedForDelete;
    }

    public void setSelectedForDelete(Boolean selectedForDelete) {
        isSelectedForDelete = selectedForDelete;
    }

    public Boolean getOnDeletingMode() {
        return isOnDeletingMode;
    }

    public void setOnDeletingMode(Boolean onDeletingMode) {
        isOnDeletingMode = onDeletingMode;
    }
}
