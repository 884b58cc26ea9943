package com.ixsavo.agent;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** A show's P2P options: the peers, as base URLs, that Aran objects are fetched from. */
final class AranP2pConfig {
  static final String EXTRA_PEERS = "p2p_peers";

  final List<String> peers;

  private AranP2pConfig(List<String> peers) {
    this.peers = peers;
  }

  /** Reads the comma-separated peers extra; null where there is none. */
  static AranP2pConfig fromIntent(Intent intent) {
    String value = intent.getStringExtra(EXTRA_PEERS);
    if (value == null) {
      return null;
    }
    List<String> peers = new ArrayList<>();
    for (String peer : value.split(",")) {
      if (!peer.trim().isEmpty()) {
        peers.add(peer.trim());
      }
    }
    return new AranP2pConfig(peers);
  }

  void putExtra(Intent intent) {
    intent.putExtra(EXTRA_PEERS, String.join(",", peers));
  }
}
