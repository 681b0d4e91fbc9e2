/*
 * Holds one query record parsed from server JSON in two stages. queryFromJSON builds a new
 * instance from a summary object's id, type, category, date and answer, and addDetails later fills
 * description, answered flag, answer date and responsible on that same instance from a second
 * object. Parse errors are printed and swallowed, so callers always get an object back, possibly
 * with some fields still null. typeId and categoryId are set only through their setters.
 */
package ar.com.mitedor.frontend_android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Query {
    private Integer queryId;
    private Long typeId;
    private String type;
    private Long categoryId;
    private String category;
    private String description;
    private String queryDate;
    private String answer;
    private String answerResponsible;
    private String answerDate;
    private Boolean answered;

    /**
     * Keys are read in order, and the first missing or mistyped key throws, leaving that field and
     * every later one unset. For example, with no "categoryType" key, category, queryDate and
     * answer stay null. An absent or JSON-null "answer" is stored as an empty string, so an
     * unanswered query reads back as empty rather than null.
     */
    public static Query queryFromJSON(JSONObject json) {
        Query query = new Query();
        try {
            query.setQueryId(json.getInt("idQuery"));
            query.setType(json.getString("queryType"));
            query.setCategory(json.getString("categoryType"));
            query.setQueryDate(json.getString("queryDate"));
            if (!json.isNull("answer"))
                query.setAnswer(json.getString("answer"));
            else
                query.setAnswer("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Fills only the detail fields on this existing instance; the summary fields from
     * queryFromJSON are left as they are. The same failure rule applies: if "answered" is missing,
     * answered, answerDate and answerResponsible all keep their previous values.
     */
    public void addDetails(JSONObject json) {
        try {
            setDescription(json.getString("description"));
            setAnswered(json.getBoolean("answered"));
            setAnswerDate(json.getString("answerDate"));
            setAnswerResponsible(json.getString("answerResponsible"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer getQueryId() {
        return queryId;
    }

    public void setQueryId(Integer queryId) {
        this.queryId = queryId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(String queryDate) {
        this.queryDate = queryDate;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }


    public void setAnswerResponsible(String answerResponsible) {
        this.answerResponsible = answerResponsible;
    }

    public String getAnswerResponsible() {
        return answerResponsible;
    }

    public Boolean getAnswered() {
        return answered;
    }

    public void setAnswered(Boolean answered) {
        this.answered = answered;
    }

    public String getAnswerDate() {
        return answerDate;
    }

    public void setAnswerDate(String answerDate) {
        this.answerDate = answerDate;
    }
}
