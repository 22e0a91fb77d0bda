// Stand-in for the vendor effects renderer's player of one animation (com.oplus.vfxsdk.common.api):
// the tree only looks players up by id (LinkProxyImpl); the stand-in's Animator is one.
package com.oplus.vfxsdk.common.api

interface IPlayer
