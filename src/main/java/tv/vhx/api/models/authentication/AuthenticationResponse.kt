package tv.vhx.api.models.authentication

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

import tv.vhx.api.models.User

/**
 * The answer to a sign-in: the user and either a magic link to wait for or a token.
 */
data class AuthenticationResponse(val user: User, val result: Result?) {

    /**
     * Read from a "result" object holding either "status_url" or "oauth_token".
     */
    @JsonAdapter(Result.Deserializer::class)
    sealed class Result {
        class MagicLink(val statusUrl: String?) : Result()
        class Authenticated(val oAuthToken: OAuthToken?) : Result()

        class Deserializer : JsonDeserializer<Result> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Result {
                val result = json.asJsonObject
                return if (result.has("status_url")) {
                    MagicLink(result.get("status_url").asString)
                } else {
                    Authenticated(context.deserialize(result.get("oauth_token"), OAuthToken::class.java))
                }
            }
        }
    }
}
