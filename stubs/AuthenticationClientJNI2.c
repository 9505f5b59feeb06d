/*
 * Stand-in for the vendor's AuthenticationClientJNI2 library (com.fennovik.kcas.client.AuthenticationClient),
 * a client of the authentication (sign-in) service, which cannot be had here. It is plain on purpose:
 * it never accepts. CheckUserTicket refuses every ticket with a non-zero code; UserLogin gives no ticket.
 */
#include <jni.h>

#define TICKET_REFUSED (-1)

JNIEXPORT jstring JNICALL Java_com_fennovik_kcas_client_AuthenticationClient_UserLogin(JNIEnv *env, jclass cls,
		jstring userId, jlong param1)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_fennovik_kcas_client_AuthenticationClient_CheckUserTicket(JNIEnv *env, jclass cls,
		jstring userId, jstring ticketType, jstring ticketContent, jstring platformId)
{
	return TICKET_REFUSED;
}
