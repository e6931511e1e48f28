// Stand-in for the part of Google Play services that gives Firebase its messaging token (stubs/,
// not Play services): a FirebaseInstanceIdInternal component, which FirebaseMessaging asks for its
// token when one is registered. It mints a token of its own; Host registers it with Firebase.
package com.rentafen.desktop.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID

class FirebaseTokenStandIn : FirebaseInstanceIdInternal {
    private val id = UUID.randomUUID().toString()
    private val token = "$id:${UUID.randomUUID()}"

    override fun getId(): String = id
    override fun getToken(): String = token
    override fun getTokenTask(): Task<String> = Tasks.forResult(token)
    override fun deleteToken(senderId: String, scope: String) {}
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {}

    /** Named in the component discovery entries that Host registers. */
    class Registrar : ComponentRegistrar {
        override fun getComponents(): List<Component<*>> =
            listOf(Component.builder(FirebaseInstanceIdInternal::class.java).factory { FirebaseTokenStandIn() }.build())
    }
}
