// Stand-in for the WebRTC call parameters of the AndroidRTC sample (no published artifact); members are added with the call screens.
package fr.pchab.webrtcclient;

public class PeerConnectionParameters {
}
