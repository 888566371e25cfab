/*
 * Gson deserializer that turns a JSON failure body into a WebserviceFailureResponse.Failure. It
 * reads an integer code and a details member, which is either an object with param and value or a
 * scalar string.
 */
package com.milalia.eptt.jcommon;

import app.core.api.AppLog;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.lang.reflect.Type;

public class FailureDeserializer implements JsonDeserializer
{
    @Override
    public Object deserialize
    (
        JsonElement element,
        Type typeOfT,
        JsonDeserializationContext context
    ) throws JsonParseException
    {
        JsonObject asRootObject = null;
        if ( element != null )
            asRootObject = element.getAsJsonObject();
        // The Failure is created before parsing, so a null element still returns an empty Failure.
        // Only an exception thrown inside the try returns null.
        WebserviceFailureResponse.Failure failure = new WebserviceFailureResponse.Failure();
        AppLog.debug0( 2, "LIP: Failure deserialize: " + typeOfT );
        if ( asRootObject != null )
        {
            try
            {
                JsonElement jsonElement = asRootObject.get( "code" );
                // A primitive that is not numeric, such as "abc", makes getAsInt throw, and the
                // catch then returns null.
                if ( jsonElement != null && jsonElement.isJsonPrimitive() )
                    failure.code = jsonElement.getAsInt();

                jsonElement = asRootObject.get( "details" );  // get details element
                if ( jsonElement != null )
                {
                    if ( jsonElement.isJsonObject() )  // detail {} might be scalar ""
                    {
                        JsonObject asObject = jsonElement.getAsJsonObject();
                        JsonElement param = asObject.get( "param" );
                        JsonElement value = asObject.get( "value" );
                        // Details are set only when both param and value exist; an object with
                        // just one of them leaves details unset.
                        if ( param != null && value != null )
                            failure.details = new WebserviceFailureResponse.Details( param.getAsString(), value.getAsString() );
                    }
                    else if ( jsonElement.isJsonPrimitive() )
                        failure.detailString = jsonElement.getAsString();
                }
            }
            catch( Exception e )
            {
                failure = null;
                AppLog.debug0( 2, "LIP: Fail Failure deserialize: " + e );
            }
        }
        return failure;
    }
}
