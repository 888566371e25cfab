package com.milalia.eptt.jcommon.lists;

import app.core.api.AppLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.FailureDeserializer;

import java.lang.reflect.Type;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Converts lists and web service requests between JSON and Java objects.
 */
public class ListParser {
  /**
   * Used for list files and list responses; its string adapter transforms every string field in
   * both directions.
   */
  private Gson gson;
  /**
   * Has no string adapter, so request strings are written as they are, and failure objects use
   * their own deserializer.
   */
  private Gson webserviceGson;
  /**
   * Shared state read by the adapters during a call. It is set at the start of each parse or pack
   * and reset to -1 at the end, so one instance must not run two operations at once.
   */
  private int listType;
  private RealJsonParser.ErrorListener errorListener;

  /**
   * Sets up the parser and adapters.
   * @param errorListener the consumer of what to report on an error
   */
  public ListParser(RealJsonParser.ErrorListener errorListener) {
    this.errorListener = errorListener;
    gson = new GsonBuilder()
        .registerTypeAdapter(List.class, new ListAdapter())
        .registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
        .registerTypeAdapter(String.class, new StringAdapter()).create();
    this.webserviceGson = new GsonBuilder()
        .registerTypeAdapter(List.class, new ListAdapter())
        .registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
        .registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureDeserializer()).create();
  }

  /**
   * @param jsonParser the parser to query
   * @return the list type currently being parsed
   */
  public static int getListType(ListParser jsonParser) {
    return jsonParser.listType;
  }

  /**
   * Parses a JSON blob as a ListContactsResponse.
   * @param json the JSON blob
   * @return the contained list or null if failure
   */
  private List parseContactsResponse(String json) {
    if (json != null) {
      try {
        ListContactsResponse resp = gson.fromJson(json, ListContactsResponse.class);
        if ((resp != null) && (resp.success != null)) {
          return resp.success;
        }
      } catch (JsonSyntaxException e) {
        AppLog.exception(e);
      }
    }

    return null;
  }


  /**
   * Parses a JSON blob as a ListGroupMembersResponse.
   * @param json the JSON blob
   * @return the contained list or null if failure
   */
  private List parseGroupMembersResponse(String json) {
    if (json != null) {
      try {
        ListGroupMembersResponse resp = gson.fromJson(json, ListGroupMembersResponse.class);
        if ((resp != null) && (resp.success != null)) {
          return resp.success;
        }
      } catch (JsonSyntaxException e) {
        AppLog.exception(e);
      }
    }

    return null;
  }

  /**
   * Parses a JSON blob as a ListGroupsResponse.
   * @param json the JSON blob
   * @return the contained list or null if failure
   */
  private List parseGroupsResponse(String json) {
    if (json != null) {
      try {
        ListGroupsResponse resp = gson.fromJson(json, ListGroupsResponse.class);
        if ((resp != null) && (resp.success != null)) {
          return resp.success;
        }
      } catch (JsonSyntaxException e) {
        AppLog.exception(e);
      }
    }

    return null;
  }

  /**
   * Handles packing of Lists in Gson.
   */
  public class ListAdapter implements JsonDeserializer<List>, JsonSerializer<List>, InstanceCreator<List> {

    private ListAdapter() {}

    @Override
    public List createInstance(Type type) {
      AppLog.debug0(8, "LIP: List createInstance: " + type);
      List thing = null;
      // The concrete list class comes from the type set by the current call, not from the JSON;
      // any other value yields null.
      switch (getListType(ListParser.this)) {
        case 0:
          thing = new ContactList();
          break;
        case 1:
          thing = new GroupList();
          break;
        case 3:
          thing = new GroupMemberList();
          break;
        default:
          AppLog.debug0(2, "LIP: Fail List createInstance: " + type + ": " + getListType(ListParser.this));
          break;
      }

      return thing;
    }

    /**
     * Converts JSON blob into one of our Lists objects.
     * @param json the JSON bob
     * @param type the layout of the blob
     * @param context the deserialization context
     * @return an instance of Java List objects
     * @throws JsonParseException if unable to successfully parse the blob
     */
    @Override
    public List deserialize(JsonElement json, Type type, JsonDeserializationContext context)
        throws JsonParseException {
      final JsonObject jsonObject = json.getAsJsonObject();
      // The list class is chosen from the JSON "type" field, so a blob whose type is not 0, 1 or 3
      // deserializes to null.
      final int listType = jsonObject.get("type").getAsInt();
      String listClass = null;
      switch (listType) {
        case 0:
          listClass = "ContactList";
          break;
        case 1:
          listClass = "GroupList";
          break;
        case 3:
          listClass = "GroupMemberList";
          break;
        default:
          AppLog.debug0(2, "LIP: Fail List deserialize: " + listType);
      }
      List list = null;
      AppLog.debug0(2, "LIP: List deserialize: " + type + ": " + listType + ": " + listClass);
      if (listClass != null) {
        try {
          // Deserializing as the concrete class avoids calling this adapter again for List.
          list = context.deserialize(jsonObject, Class.forName("com.milalia.eptt.core.common." + listClass));
        } catch (ClassNotFoundException e) {
          AppLog.debug0(2, "LIP: Fail List deserialize: " + listType
              + ": " + e);
          throw new JsonParseException("LIP: Fail List deserialize: " + listType
              + ": " + e, e);
        }
      }
      return list;
    }

    @Override
    public JsonElement serialize(List list, Type type, JsonSerializationContext context) {
      return context.serialize(list, list.getClass());
    }
  }

  /**
   * Handles the packing of list entries.
   */
  public class ListEntryAdapter implements JsonDeserializer<List.Entry>, JsonSerializer<List.Entry>,
      InstanceCreator<List.Entry> {

    private ListEntryAdapter() {}

    @Override
    public List.Entry createInstance(Type type) {
      AppLog.debug0(8, "LIP: Entry createInstance: " + type);
      List.Entry thing = null;
      switch (getListType(ListParser.this)) {
        case 0:
          thing = new ContactList.Entry();
          break;
        case 1:
          thing = new GroupList.Entry();
          break;
        case 3:
          thing = new GroupMemberList.Entry();
          break;
        default:
          AppLog.debug0(2, "LIP: Fail Entry createInstance: " + type + ": " + getListType(ListParser.this));
          break;
      }

      return thing;
    }

    @Override
    public List.Entry deserialize(JsonElement json, Type type, JsonDeserializationContext context)
        throws JsonParseException {
      final JsonObject jsonObject = (json != null) ? json.getAsJsonObject() : null;
      String entryClass = null;
      // The entry class comes from the type set by the current call, so entries inside a list must
      // match the type the caller asked for.
      switch (getListType(ListParser.this)) {
        case 0:
          entryClass = "ContactList";
          break;
        case 1:
          entryClass = "GroupList";
          break;
        case 3:
          entryClass = "GroupMemberList";
          break;
        default:
          AppLog.debug0(2, "LIP: Fail Entry deserialize: " + getListType(ListParser.this));
          break;
      }
      List.Entry entry = null;
      try {
        if ((entryClass != null) && (jsonObject != null)) {
          entry = context.deserialize(jsonObject,
            Class.forName("com.milalia.eptt.core.common." + entryClass + "$Entry"));
        }
      } catch (ClassNotFoundException e) {
        AppLog.debug0(2, "LIP: Fail Entry deserialize: "
          + getListType(ListParser.this) + ": " + e);
        throw new JsonParseException("LIP: Fail Entry deserialize: "
          + getListType(ListParser.this) + ": " + e, e);
      }
      return entry;
    }

    @Override
    public JsonElement serialize(List.Entry entry, Type type,
                                 JsonSerializationContext context) {
      return context.serialize(entry, entry.getClass());
    }
  }

  /**
   * Handles the packing of message template variables.
   */
  public class MessageTemplateVariableAdapter implements JsonDeserializer<MessageTemplate.Variable>,
      JsonSerializer<MessageTemplate.Variable>, InstanceCreator<MessageTemplate.Variable> {

    private MessageTemplateVariableAdapter() {}

    @Override
    public MessageTemplate.Variable createInstance(Type type) {
      AppLog.debug0(8, "LIP: MTV: Entry createInstance: " + type);
      // Always creates a string variable.
      return new MessageTemplate.StringVariable();
    }

    @Override
    public MessageTemplate.Variable deserialize(JsonElement json, Type type,
                                                JsonDeserializationContext context) throws JsonParseException {
      final JsonObject jsonObject = (json != null) ? json.getAsJsonObject() : null;
      // A null element gives -1, which falls to the default case and returns null.
      final int vType = (jsonObject != null) ? jsonObject.get("type").getAsInt() : -1;
      String entryClass = null;
      switch (vType) {
        case 0:
          entryClass = "MessageTemplate.StringVariable";
          break;
        case 1:
          entryClass = "MessageTemplate.IntegerVariable";
          break;
        case 2:
          entryClass = "MessageTemplate.DecimalVariable";
          break;
        case 3:
          entryClass = "MessageTemplate.EnumerationVariable";
          break;
        case 4:
          entryClass = "MessageTemplate.DateVariable";
          break;
        case 5:
          entryClass = "MessageTemplate.TimeVariable";
          break;
        default:
          AppLog.debug0(2, "LIP: Fail Entry deserialize: "
            + vType + ", " + getListType(ListParser.this));
          break;
      }
      MessageTemplate.Variable var = null;
      try {
        if ((entryClass != null) && (jsonObject != null)) {
          var = context.deserialize(jsonObject,
            Class.forName("com.milalia.eptt.core.common." + entryClass));
        }
      } catch (ClassNotFoundException e) {
        AppLog.debug0(2, "LIP: MTV: Fail Entry deserialize: "
          + getListType(ListParser.this) + ": " + e);
        throw new JsonParseException("LIP: MTV: Fail Entry deserialize: "
          + getListType(ListParser.this) + ": " + e, e);
      }
      AppLog.debug0(8, "LIP: MTV: deserialize result: " + var);
      return var;
    }

    @Override
    public JsonElement serialize(MessageTemplate.Variable src, Type typeOfSrc,
                                 JsonSerializationContext context) {
      return context.serialize(src, src.getClass());
    }
  }

  /**
   * Translates string values while reading and writing JSON.
   */
  public class StringAdapter implements JsonDeserializer<String>, JsonSerializer<String> {

    private StringAdapter() {}

    @Override
    public String deserialize(JsonElement jsonElement, Type type,
                              JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      final String raw = (jsonElement == null || !jsonElement.isJsonPrimitive())
          ? null : jsonElement.getAsString();
      // Every string read through gson goes through this transform.
      return StringEscapeUtils.UNESCAPE_HTML4.translate(raw);
    }

    @Override
    public JsonElement serialize(String src, Type typeOfSrc,
                                 JsonSerializationContext context) {
      return new JsonPrimitive(StringEscapeUtils.ESCAPE_HTML4.translate(src));
    }
  }

  /**
   * Generates JSON for the provided list.
   * @param someList the List to be converted to a JSON blob
   * @return a string containing the converted JSON
   */
  public String packListFile(List someList) {
    String json = null;
    if (someList != null) {
      // Set here so the entry adapters pick the matching entry class during serialization.
      listType = someList.type;
      switch (listType) {
        case 0:
          json = gson.toJson((ContactList) someList);
          break;
        case 1:
          json = gson.toJson((GroupList) someList);
          break;
        case 3:
          json = gson.toJson((GroupMemberList) someList);
          break;
        default:
          // Unsupported list types still reach the reset below and return null.
          errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
          break;
      }
    } else {
      errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
    }
    listType = -1;
    AppLog.debug1(32, "LIP: packListFile: ", json);
    return json;
  }

  /**
   * Generates a comprehensible body for the web service request.
   * @param request the request to take from
   * @return a string containing the converted JSON
   */
  public String packWebserviceRequest(WebserviceRequest request) {
    String json = null;
    if (request != null) {
      json = webserviceGson.toJson(request);
    } else {
      errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
    }
    return json;
  }

  /**
   * Parses a JSON blob into the desired list type.
   * @param json the JSON blob
   * @param listType the desired list type
   * @return an instance of the desired parsed object or null if failure
   */
  public List parseListFile(String json, int listType) {
    this.listType = listType;
    AppLog.debug0(32, "LIP: parseListFile: " + listType + ": " + json);
    List list = null;
    if (json != null) {
      // A failure body is checked first; an unparseable blob also counts as a failure here and
      // stops the parse.
      WebserviceFailureResponse.Failure fail = this.parseFailure(json);
      if (fail != null) {
        AppLog.debug0(32, "LIP: Fail parseListFile: " + listType + ": " + fail.code + ", " + fail.details + ": " + json);
        errorListener.setFailure(fail);
        this.listType = -1;
        return null;
      }
      try {
        list = gson.fromJson(json, List.class);
        // A list whose JSON type differs from the requested type is discarded and reported as a
        // failure.
        if (((listType == 1) && (list instanceof GroupList))
            || ((listType == 0) && (list instanceof ContactList))
            || ((listType == 3) && (list instanceof GroupMemberList))) {
          if (listType == 1) { // force re-fetch of old group lists.
            GroupList l = (GroupList) list;
            // Group lists stored without the "isReceiver" field get version 0 so the next sync
            // fetches them again.
            if(!json.contains("isReceiver"))
            {
              AppLog.debug0(2, "LIP: force group list version to 0 to cause re-fetch.");
              l.version = 0; //Force re-fetch if Group being parsed is missing field isReceiver
            }
          }
        } else {
          list = null;
          AppLog.debug0(2, "LIP: parseListFile: " + listType + ": " + json);
        }
      } catch (JsonSyntaxException e) {
        AppLog.exception(e);
      } finally {
        // Runs after both a syntax exception and a type mismatch, so each of them reports the
        // generic failure.
        if (list == null) {
          errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }
      }
    } else {
      errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
    }
    this.listType = -1;
    return list;
  }

  /**
   * Parses a list web service response.
   * @param json the JSON response to process
   * @param listType the type of list to parse the JSON with
   * @return the list parsed from the response
   */
  public List parseListResponse(String json, int listType) {
    this.listType = listType;
    AppLog.debug0(32, "LIP: parseListWebResponse: " + listType + ": " + json);
    List list = null;
    if (json != null) {
      WebserviceFailureResponse.Failure fail = this.parseFailure(json);
      if (fail != null) {
        AppLog.debug0(32, "LIP: Fail parseListWebResponse: " + listType + ": " + fail.code + ", "
            + fail.details + ": " + json);
        errorListener.setFailure(fail);
        this.listType = -1;
        return null;
      }
      switch (listType) {
        case 0:
          list = parseContactsResponse(json);
          break;
        case 1:
          list = parseGroupsResponse(json);
          break;
        case 3:
          list = parseGroupMembersResponse(json);
          break;
        default:
          errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
          break;
      }
    } else {
      errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
    }
    this.listType = -1;
    return list;
  }

  /**
   * Attempts the parse the JSON into a set of failures.
   * @param json the JSON file to process
   * @return returns a recognizable failure, the default failure, or null if none
   */
  private WebserviceFailureResponse.Failure parseFailure(String json) {
    if (json != null) {
      try {
        // Any well-formed object parses here even with no failure field, so null is returned for
        // normal bodies. JSON "null" gives a null resp and becomes the generic failure.
        WebserviceFailureResponse resp = webserviceGson.fromJson(json, WebserviceFailureResponse.class);
        if ((resp != null) && (resp.failure != null)) {
          return resp.failure;
        }
        if (resp == null) {
          return new WebserviceFailureResponse.Failure(32767);
        }
      } catch (JsonSyntaxException e) {
        AppLog.exception(e);
      }
    }

    return null;
  }

  /**
   * A contact list API response.
   */
  public class ListContactsResponse {
    public WebserviceRequest.Authenticator auth;
    public ContactList success;
    public WebserviceFailureResponse.Failure failure;
  }

  /**
   * A group members list API response.
   */
  public class ListGroupMembersResponse {
    public WebserviceRequest.Authenticator auth;
    public GroupMemberList success;
    public WebserviceFailureResponse.Failure failure;
  }

  /**
   * A group list API response.
   */
  public class ListGroupsResponse {
    public WebserviceRequest.Authenticator auth;
    public GroupList success;
    public WebserviceFailureResponse.Failure failure;
  }


}
