/*
 * Plays sound resources through MIDP players kept in a pool of four reusable nodes, which move
 * between an idle list and an active list. load must run first: it checks the parallel arrays,
 * fills in defaults, builds both lists and fills the idle list. play chooses a node for a sound by
 * reusing its existing player, taking an idle node, recycling a stopped active node, or taking
 * over a same-group sound of no higher priority. createPlayer then builds the player from the file
 * extension. The muted flags are shared: setMute updates live players, and createPlayer applies
 * them to new ones.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements SoundEngine {
	public int getMaxPlaying() {
		return maxPlaying;
	}

	/**
	 * How many ungrouped (group -1) sounds may play at once; play starts its group count from
	 * this.
	 */
	protected int maxPlaying = 1;
	/**
	 * Arrays parallel to sourceNames and indexed by sound number. A group of -1 means ungrouped,
	 * and -2 makes play ignore the sound.
	 */
	protected int priorities[],
			      loopCounts[],
			      groups[];
	private String sourceNames[];
	/**
	 * paused is set by pause and cleared by resume and stopAll; each node also keeps its own
	 * paused flag.
	 */
	protected boolean muted[],
	                  paused = false;

	/**
	 * Doubly linked list that keeps its links in the PlayerNode fields themselves, so a node can
	 * belong to only one list at a time.
	 */
	interface PlayerList {
		public void append(PlayerNode node);
		public void prepend(PlayerNode node);
		public PlayerNode unlink(PlayerNode node);
		public PlayerNode first();
		public PlayerNode pollHead();
		public PlayerNode last();
	}

	/**
	 * Active nodes own a player and are ordered with the most recently played at the head; idle
	 * nodes have no player.
	 */
	protected PlayerList activePlayers, idlePlayers;

	public void load(Object sourceNames, int[] groups, int[] priorities,
			int[] loopCounts, int[] types) throws IllegalArgumentException {
		if (!(sourceNames instanceof String[])) {
			throw new IllegalArgumentException("soundSource is not String array");
		}
		this.sourceNames = (String[])sourceNames;
		this.groups = groups;
		this.priorities = priorities;
		// Only arrays that are not null are checked against the number of sound names.
		if (groups != null && this.sourceNames.length != groups.length ||
				priorities != null && this.sourceNames.length != priorities.length ||
				loopCounts != null && this.sourceNames.length != loopCounts.length) {
			throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");
		}
		// Defaults when an array is omitted: priority 0, group -1 (ungrouped) and a loop count of
		// 1.
		if (priorities == null) {
		    this.priorities = new int[this.sourceNames.length];
		}
		if (groups == null) {
		    this.groups = new int[this.sourceNames.length];
		    for (int i = this.groups.length - 1; i >= 0; i--) {
		        this.groups[i] = -1;
		    }
		}
		this.loopCounts = loopCounts;
		if (loopCounts == null) {
		    this.loopCounts = new int[this.sourceNames.length];
		    for (int i = this.loopCounts.length - 1; i >= 0; i--) {
		        this.loopCounts[i] = 1;
		    }
		}
		muted = new boolean[this.sourceNames.length];
		activePlayers = new PlayerList() {
		    private PlayerNode head = null, tail = null;
	        public void append(PlayerNode node) {
	            node.prev = tail;
	            node.next = null;
	            if (tail != null) {
	                tail.next = node;
	            }
	            tail = node;
	            if (head == null) {
	                head = node;
	            }
	        }
	        public void prepend(PlayerNode node) {
	            node.prev = null;
	            node.next = head;
	            if (head != null) {
	                head.prev = node;
	            }
	            head = node;
	            if (tail == null) {
	                tail = node;
	            }
	        }
	        // A null argument is returned unchanged, which play relies on when no replaceable node
	        // was found.
	        public PlayerNode unlink(PlayerNode node) {
	            if (node == null) {
	                return node;
	            }
	            if (node.prev != null) {
	                node.prev.next = node.next;
	            }
	            if (node.next != null) {
	                node.next.prev = node.prev;
	            }
	            if (tail == node) {
	                tail = node.prev;
	            }
	            if (head == node) {
	                head = node.next;
	            }
	            node.next = null;
	            node.prev = null;
	            return node;
	        }
	        public PlayerNode first() {
	            return head;
	        }
	        public PlayerNode pollHead() {
	            return unlink(head);
	        }
	        public PlayerNode last() {
	            return tail;
	        }
		};
		idlePlayers = new PlayerList() {
		    private PlayerNode head = null, tail = null;
	        public void append(PlayerNode node) {
	            node.prev = tail;
	            node.next = null;
	            if (tail != null) {
	                tail.next = node;
	            }
	            tail = node;
	            if (head == null) {
	                head = node;
	            }
	        }
	        public void prepend(PlayerNode node) {
	            node.prev = null;
	            node.next = head;
	            if (head != null) {
	                head.prev = node;
	            }
	            head = node;
	            if (tail == null) {
	                tail = node;
	            }
	        }
	        public PlayerNode unlink(PlayerNode node) {
	            if (node == null) {
	                return node;
	            }
	            if (node.prev != null) {
	                node.prev.next = node.next;
	            }
	            if (node.next != null) {
	                node.next.prev = node.prev;
	            }
	            if (tail == node) {
	                tail = node.prev;
	            }
	            if (head == node) {
	                head = node.next;
	            }
	            node.next = null;
	            node.prev = null;
	            return node;
	        }
	        public PlayerNode first() {
	            return head;
	        }
	        public PlayerNode pollHead() {
	            return unlink(head);
	        }
	        public PlayerNode last() {
	            return tail;
	        }
        };
		PlayerNode newNode;
		// The pool has exactly four nodes, so no more than four players exist at once.
		for (int i = 3; i >= 0; i--) {
			newNode = new PlayerNode();
			idlePlayers.append(newNode);
		}
		loadedFlags = new boolean[this.sourceNames.length];
	}
	private boolean loadedFlags[];
	boolean counted = false;
	/**
	 * Reports the number of sounds only on its first call and returns 0 on every later call.
	 */
	public int getSoundCount() {
		if (!counted) {
			counted = true;
			return sourceNames.length;
		}
		return 0;
	}
	/**
	 * Maps the extension to a MIME type case-insensitively, for example "/hit.WAV" gives ".wav"
	 * and then "audio/wav".
	 */
	protected boolean createPlayer(int soundNum, PlayerNode node) {
		String s = sourceNames[soundNum],
		       type = s.substring(s.lastIndexOf('.')).toLowerCase();
		if (type.equals(".mid")) {
			type = "audio/midi";
		} else if (type.equals(".mp3")) {
			type = "audio/mpeg";
		} else if (type.equals(".amr")) {
			type = "audio/amr";
		} else if (type.equals(".wav")) {
			type = "audio/wav";
		} else {
			// An unsupported type marks the sound unusable, so play puts the node back and stops.
			sourceNames[soundNum] = null;
			return false;
		}
		try {
			node.player = Manager.createPlayer(getClass().getResourceAsStream(sourceNames[soundNum]), type);
			node.index = soundNum;
			// A loop count of 0 is passed as -1, which MIDP treats as looping without end.
			if (loopCounts[soundNum] != 0) {
				node.player.setLoopCount(loopCounts[soundNum]);
			} else {
				node.player.setLoopCount(-1);
			}
			node.player.realize();
			node.volume = (VolumeControl)node.player.getControl("VolumeControl");
			if (node.volume == null) {
			    throw new Exception("Could not get volume control for sound");
			}
			// The muted flag is applied here, so a sound muted before it first plays starts
			// silent.
			node.volume.setLevel(50);
			node.volume.setMute(muted[node.index]);
		} catch (IllegalArgumentException e) {
	        sourceNames[soundNum] = null;
		} catch (Exception e) {
			// A player that failed to realize or has no volume control is closed and not used.
			if (node.player != null) {
				node.player.close();
				node.player = null;
			}
		}
		// Returns true only when a realized player with a volume control was attached.
		return node.player != null;
	}
	public void play(int soundNum, boolean restart) {
		if (groups[soundNum] == -2 || sourceNames[soundNum] == null) {
			return;
		}
		PlayerNode listNode, replaceableNode = null, toPlay = null;
		// All sounds in one group share a limit of one playing sound, while ungrouped sounds share
		// maxPlaying. For example, with sound A in group 2 playing at priority 5, playing B in
		// group 2 at priority 3 brings groupRoom to 0 with nothing replaceable, so play returns;
		// if B has priority 5 or more, A becomes replaceable.
		int groupRoom = groups[soundNum] == -1 ? maxPlaying : 1;
		// Find (1) a playing sound of the same group with no higher priority and (2) whether this sound already has a player
		for (listNode = activePlayers.first(); listNode != null; listNode = listNode.next) {
			if (groups[listNode.index] == groups[soundNum] &&
					listNode.player.getState() == Player.STARTED) {
				groupRoom--;
				if (priorities[listNode.index] <= priorities[soundNum]) {
					replaceableNode = listNode;
				}
				if (replaceableNode == null && groupRoom <= 0) {
					return;
				}
			}
		    if (listNode.index == soundNum) {
		        toPlay = listNode;
		    }
			// Stops scanning as soon as both a replaceable node and this sound's own node are
			// found.
			if (replaceableNode != null && toPlay != null) {
				break;
			}
		}
		// Reuse the existing player; it is put back at the front below
		if (toPlay != null) {
			activePlayers.unlink(toPlay);
		}
		// Get an idle player or override another
		if (toPlay == null) {
			toPlay = idlePlayers.pollHead();
			if (toPlay == null) {
				// Searches from the tail, which holds the oldest entries, for a node whose player
				// is not currently started.
				for (listNode = activePlayers.last(); listNode != null; listNode = listNode.prev) {
					if (listNode.player.getState() != Player.STARTED) {
						toPlay = activePlayers.unlink(listNode);
						break;
					}
				}
				if (toPlay == null) {
					toPlay = activePlayers.unlink(replaceableNode);
					// Every player plays a sound of another group, so the request is dropped.
					if (toPlay == null) {
						return;
					}
					// The taken-over node is now toPlay and its player is closed below, so it must
					// not be stopped as the replaceable sound as well.
					replaceableNode = null;
				}
				// The old player is closed before createPlayer puts a new one on the node.
				toPlay.player.close();
				toPlay.player = null;
			}
			// A node that failed to get a player goes back to the idle pool.
			if (!createPlayer(soundNum, toPlay)) {
				idlePlayers.append(toPlay);
				return;
			}
		}
		// Override the playing sound
		if (replaceableNode != null && (replaceableNode != toPlay || restart)) {
			try {
				replaceableNode.player.stop();
				replaceableNode.player.setMediaTime(0);
			} catch (Exception e) {}
		}
		// Start the desired sound
		if (toPlay.player.getState() == Player.STARTED) {
			activePlayers.prepend(toPlay);
			return;
		}
		// Clearing paused stops a later resume from starting this node a second time.
		toPlay.paused = false;
		try {
			toPlay.player.start();
		} catch (Exception e) {}
		activePlayers.prepend(toPlay);
	}
	/**
	 * Closes the player of only the first active node for this sound and returns that node to the
	 * idle pool. If closing throws, the node stays in the active list.
	 */
	public void stop(int soundNum) {
		if (sourceNames[soundNum] == null) {
			return;
		}
		PlayerNode node = activePlayers.first();
		while (node != null) {
			if (node.index == soundNum) {
				try {
					node.player.close();
					node.player = null;
					node.paused = false;
					idlePlayers.append(activePlayers.unlink(node));
					return;
				} catch (Exception e) {}
					return;
				}
			node = node.next;
		}
	}
	/**
	 * A null array applies the flag to every sound; out-of-range or unusable sound numbers are
	 * skipped. Players that are live now are updated at once, and later ones pick up the flag in
	 * createPlayer.
	 */
	public void setMute(boolean muteIt, int[] soundNums) {
		if (soundNums == null) {
			for (int i = muted.length - 1; i >= 0; i--) {
				muted[i] = muteIt;
			}
		} else {
			for (int i = soundNums.length - 1; i >= 0; i--) {
				if (soundNums[i] >= 0 && soundNums[i] < sourceNames.length &&
						sourceNames[soundNums[i]] != null) {
					muted[soundNums[i]] = muteIt;
				}
			}
		}
		for (PlayerNode n = activePlayers.first(); n != null; n = n.next) {
			n.volume.setMute(muted[n.index]);
		}
	}
	/**
	 * Only players that are started get the paused mark, so resume restarts just those.
	 */
	public void pause() {
		PlayerNode node = activePlayers.first();
		while (node != null) {
			if (node.player.getState() == Player.STARTED) {
				try {
					node.player.stop();
					node.paused = true;
				} catch (Exception e) {}
			}
			node = node.next;
		}
		paused = true;
	}
	public void resume() {
		paused = false;
		PlayerNode node = activePlayers.first();
		while (node != null) {
			if (node.paused) {
				node.paused = false;
				try {
					node.player.start();
				} catch (Exception e) {}
			}
			node = node.next;
		}
	}
	/**
	 * Stops every active player and rewinds it to the start, but keeps the nodes in the active
	 * list with their players open.
	 */
	public void rewindAll() {
		PlayerNode node = activePlayers.first();
		while (node != null) {
			try {
				node.player.stop();
				node.player.setMediaTime(0);
				node.paused = false;
			} catch (Exception e) {}
			node = node.next;
		}
	}
	/**
	 * Clears the global paused flag as well, so the next resume finds no paused nodes to restart.
	 */
	public void stopAll() {
		rewindAll();
		paused = false;
	}
}

/**
 * A pooled slot; index stays -1 until createPlayer assigns a sound, and prev/next are the
 * PlayerList links.
 */
class PlayerNode {
    public int index = -1;
    public Player player;
    public VolumeControl volume;
    public boolean paused;
    public PlayerNode next;
    public PlayerNode prev;
}
