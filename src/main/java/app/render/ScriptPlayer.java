/*
 * Runs the byte-coded animation scripts in scriptData, one step per call, for an ActorState and
 * optionally an ObjectData. A step looks up the command list for the state's animId and frame. It
 * then decodes commands until one ends the step. These set fields such as imageId, offsets, size,
 * layer, tint, colour, scaling and angle, plus timing and flag bits. When an actor is given, they
 * also set the actor's boxes and scale. A child state started by opcode 15 is stepped at the start
 * of each parent step. reset clears a state so that its next step looks up its code again.
 */
package app.render;

import core.InputState;

public final class ScriptPlayer {

    /**
     * Script bytes shared by every state: an int count at offset 0, then an int table from offset
     * 4 indexed by animId. Each entry locates that animation's per-frame short offset table,
     * relative to the end of the int table.
     */
    public static byte[] scriptData;
    public static ObjectData scratchActor = new ObjectData();

    /**
     * Steps a state without an actor, so commands that write actor boxes or scale only move past
     * their operands.
     */
    public static void step(ActorState actor) {
        execute(actor, null);
    }

    /**
     * Returns false when state is null, has animId 0 or has no code for its frame. Returns true
     * after it has waited or run commands. All progress lives in the state's fields, so a state
     * advances only by being stepped again and again.
     */
    public static boolean execute(ActorState state, ObjectData actor) {
        try {
            if (state == null) {
                return false;
            } else if (state.animId == 0) {
                return false;
            } else {
                // A new animId or frame since the last step clears the whole state, including
                // codeStart, waits and child, but keeps the two new values. For example, opcode
                // 112 moving frame 0 to 2 is seen here on the next call, and the cleared waitTicks
                // lets frame 2's commands run on that same call.
                if (state.animId != state.savedFrame || state.frame != state.savedCel) {
                    int frame = state.animId;
                    int cel = state.frame;
                    reset(state);
                    state.animId = frame;
                    state.frame = cel;
                }

                state.savedFrame = state.animId;
                state.savedCel = state.frame;
                // A child is stepped once when opcode 15 creates it, then once at the start of
                // each later parent step, before the parent's commands.
                if (state.child != null) {
                    step(state.child);
                }

                int flags;
                int color;
                if (actor != null) {
                    // Setting bit 4 makes flags nonzero, so with an actor the box is zeroed and
                    // bit 4 cleared on every step. Only an opcode 9 in the same step gives the box
                    // values again, so on steps that only count down a wait the box stays zero.
                    state.flags |= 4;
                    flags = state.flags;
                    if (flags != 0) {


                        actor.boxBottom = 0;
                        actor.boxRight = 0;
                        actor.boxTop = 0;
                        actor.boxLeft = 0;

                        state.flags = flags & -5;
                    }
                }

                if (state.codeStart == 0) {
                    // The first step of a frame finds its code. With a count of 3, a table entry
                    // of 10 and a frame short of 40, tableOffset is 4 + 12 + 10 = 26, the short is
                    // read at 26 + frame * 2, and codeStart is 26 + 40 = 66.
                    int tableOffset = 4 + InputState.readInt(0, scriptData) * 4;
                    // The slot read is at 4 + animId * 4, so slot 0 is never used, because animId
                    // 0 has already returned.
                    tableOffset += InputState.readInt(state.animId * 4 + 4, scriptData);
                    state.codeStart = tableOffset + InputState.readShort(tableOffset + state.frame * 2, scriptData);
                    // A computed start of 0 means the frame has no code. codeStart then stays 0,
                    // so this lookup repeats on every later step.
                    if (state.codeStart == 0) {
                        state.codeOffset = 0;
                        return false;
                    }

                    state.codeOffset = 0;
                }

                // A pending wait uses up the whole step. If a step ends on 127 with waitReload 4,
                // the next four steps only count waitTicks down to 0, and the fifth runs commands
                // again.
                if (state.waitTicks > 0) {
                    state.waitTicks = (byte) (state.waitTicks - 1);
                } else {
                    // Runs commands until one of 119, 113, 112 or 127 ends the step
                    boolean running = true;
                    while (running) {
                        // Each command's operands start 2 bytes after its opcode, and each branch
                        // adds the command's full length to codeOffset (6 for opcode 6 with two
                        // shorts). A wrong length misreads every later command. Opcode 119 rewinds
                        // to the frame's first command, so the frame repeats after the reloaded
                        // wait.
                        if (scriptData[state.codeStart + state.codeOffset] == 119) {
                            state.waitTicks = state.waitReload;
                            state.codeOffset = 0;
                            state.actionState = 0;
                            state.actionParam = 0;
                            state.flags |= 8192;
                            running = false;
                        } else if (scriptData[state.codeStart + state.codeOffset] == 113) {
                            // waitTicks is 0 or below here unless an opcode 5 earlier in this step
                            // set it. The continue re-reads this same 113 without moving
                            // codeOffset, counting that wait down within this call. Since
                            // codeOffset stays on the 113, every later step comes back to it after
                            // the reloaded wait and sets bit 1 again.
                            --state.waitTicks;
                            if (state.waitTicks > 0) {
                                continue;
                            }

                            state.waitTicks = state.waitReload;
                            flags = state.flags | 1;
                            state.actionState = 0;
                            state.actionParam = 0;
                            state.flags = flags | 8192;
                            running = false;
                        } else if (scriptData[state.codeStart + state.codeOffset] == 112) {
                            // The signed byte operand becomes the new frame of the same animation.
                            // The reset at the top of the next step applies the change and also
                            // discards the waitTicks loaded here.
                            state.waitTicks = state.waitReload;
                            state.frame = scriptData[state.codeStart + state.codeOffset + 2];
                            state.codeOffset = 0;
                            flags = state.flags | 1;
                            state.actionState = 0;
                            state.actionParam = 0;
                            state.flags = flags | 8192;
                            running = false;
                        } else {
                            // scale is set to 150 before each remaining command is decoded. At
                            // that value operands grow by 1.5 with integer division, so an offset
                            // of 40 becomes 60 and 7 becomes 10.
                            state.scale = 150;
                            if (scriptData[state.codeStart + state.codeOffset] == 1) {
                                state.scale = InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData);
                                if (state.scale == 0) {
                                    state.scale = 100;
                                }

                                state.codeOffset += 4;
                            } else if (scriptData[state.codeStart + state.codeOffset] == 60) {
                                // soundId keeps only the latest opcode 60 operand; execute itself
                                // does nothing else with it.
                                state.soundId = scriptData[state.codeStart + state.codeOffset + 2];
                                state.codeOffset += 3;
                            } else if (scriptData[state.codeStart + state.codeOffset] == 127) {
                                // Opcode 127 moves past itself before ending the step, so the next
                                // active step continues with the command after it.
                                state.waitTicks = state.waitReload;
                                state.codeOffset += 2;
                                running = false;
                            } else {
                                short delta;
                                if (scriptData[state.codeStart + state.codeOffset] == 3) {
                                    // imageId is stored unscaled. The casts to short wrap large
                                    // results: 30000*150/100 = 45000 becomes -20536.
                                    state.imageId = InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData);
                                    state.offsetX = (short) (InputState.readShort(state.codeStart + state.codeOffset + 4, scriptData) * state.scale / 100);
                                    state.offsetY = (short) (InputState.readShort(state.codeStart + state.codeOffset + 6, scriptData) * state.scale / 100);
                                    state.codeOffset += 8;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 11) {
                                    // imageId is stored as 1000 plus the operand, so 20 gives 1020.
                                    state.imageId = (short) (1000 + InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData));
                                    state.offsetX = (short) (InputState.readShort(state.codeStart + state.codeOffset + 4, scriptData) * state.scale / 100);
                                    state.offsetY = (short) (InputState.readShort(state.codeStart + state.codeOffset + 6, scriptData) * state.scale / 100);
                                    state.codeOffset += 8;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 7) {
                                    // The first two shorts of opcode 7 are read but not stored;
                                    // only the offsets at +6 and +8 are kept.
                                    InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData);
                                    InputState.readShort(state.codeStart + state.codeOffset + 4, scriptData);
                                    state.offsetX = (short) (InputState.readShort(state.codeStart + state.codeOffset + 6, scriptData) * state.scale / 100);
                                    state.offsetY = (short) (InputState.readShort(state.codeStart + state.codeOffset + 8, scriptData) * state.scale / 100);
                                    state.codeOffset += 10;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 6) {
                                    state.width = (short) (InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData) * state.scale / 100);
                                    state.height = (short) (InputState.readShort(state.codeStart + state.codeOffset + 4, scriptData) * state.scale / 100);
                                    state.codeOffset += 6;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 5) {
                                    // Sets both the current wait and the value that every ending
                                    // command reloads. The byte is signed, so stored values above
                                    // 127 give negative waits, which count as no wait.
                                    state.waitTicks = state.waitReload = scriptData[state.codeStart + state.codeOffset + 2];
                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 4) {
                                    // Unlike most byte operands, the layer is read unsigned: a
                                    // stored byte of -56 gives (-56 + 256) & 255 = 200.
                                    state.layer = (short) (scriptData[state.codeStart + state.codeOffset + 2] + 256 & 255);
                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 15) {
                                    // A child is created only when none exists, so while one
                                    // lives, this command just skips its 10 bytes.
                                    if (state.child == null) {
                                        state.child = new ActorState();
                                        state.child.animId = InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData);
                                        state.child.frame = InputState.readShort(state.codeStart + state.codeOffset + 4, scriptData);
                                        // The offset is added after this first step because that
                                        // step resets the child whenever its animId or frame
                                        // differs from the saved pair, which zeroes childX and
                                        // childY.
                                        step(state.child);
                                        delta = (short) (InputState.readShort(state.codeStart + state.codeOffset + 6, scriptData) * state.scale / 100);
                                        state.child.childX += delta;
                                        delta = (short) (InputState.readShort(state.codeStart + state.codeOffset + 8, scriptData) * state.scale / 100);
                                        state.child.childY += delta;
                                    }

                                    state.codeOffset += 10;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 16) {
                                    state.actionParam = InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData);
                                    state.actionState = InputState.readShort(state.codeStart + state.codeOffset + 4, scriptData);
                                    state.codeOffset += 6;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 20) {
                                    // Opcode 20 keeps only bit 1 of mode, dropping bits such as
                                    // 4096 from opcode 24 or 16 to 128 from opcodes 25 to 28.
                                    // Opcode 21 sets bit 1 and leaves the rest.
                                    state.mode &= 1;
                                    state.codeOffset += 2;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 21) {
                                    state.mode |= 1;
                                    state.codeOffset += 2;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 31) {
                                    state.flags |= 32;
                                    state.codeOffset += 2;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 32) {
                                    state.flags |= 64;
                                    state.codeOffset += 2;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 33) {
                                    state.flags |= 128;
                                    state.tintR = scriptData[state.codeStart + state.codeOffset + 2];
                                    state.tintG = scriptData[state.codeStart + state.codeOffset + 3];
                                    // The tints are scaled by 1.5 and cast back to byte, so 100
                                    // becomes 150, stored as -106, and -20 becomes -30.
                                    state.tintR = (byte) (state.tintR * 150 / 100);
                                    state.tintG = (byte) (state.tintG * 150 / 100);
                                    state.codeOffset += 4;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 34) {
                                    state.flags |= 16;
                                    state.codeOffset += 2;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 24) {
                                    state.mode |= 4096;
                                    // The shorts are thousandths: 1500 gives 1.5f and 500 gives
                                    // 0.5f.
                                    state.scaleX = (float) InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData) / 1000.0f;
                                    state.scaleY = (float) InputState.readShort(state.codeStart + state.codeOffset + 4, scriptData) / 1000.0f;
                                    state.codeOffset += 6;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 23) {
                                    // Opcode 23 assigns mode rather than OR-ing it, so it clears
                                    // bit 1, bit 4096 and any colour bits set earlier.
                                    state.mode = 1048576;
                                    state.angle = InputState.readShort(state.codeStart + state.codeOffset + 2, scriptData);
                                    state.codeOffset += 4;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 25) {
                                    state.mode |= 16;
                                    // Four operand bytes are read unsigned and packed with the
                                    // first in the top byte, so 255, 0, 128, 1 gives 0xFF008001.
                                    // Opcodes 25 to 28 share this color field: the last one run
                                    // wins, while each leaves its own mode bit set.
                                    color = scriptData[state.codeStart + state.codeOffset + 2] + 256 & 255;
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 3] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 4] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 5] + 256 & 255);
                                    state.color = color;
                                    state.codeOffset += 6;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 26) {
                                    state.mode |= 32;
                                    color = scriptData[state.codeStart + state.codeOffset + 2] + 256 & 255;
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 3] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 4] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 5] + 256 & 255);
                                    state.color = color;
                                    state.codeOffset += 6;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 27) {
                                    state.mode |= 64;
                                    color = scriptData[state.codeStart + state.codeOffset + 2] + 256 & 255;
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 3] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 4] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 5] + 256 & 255);
                                    state.color = color;
                                    state.codeOffset += 6;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 28) {
                                    state.mode |= 128;
                                    color = scriptData[state.codeStart + state.codeOffset + 2] + 256 & 255;
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 3] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 4] + 256 & 255);
                                    color = (color << 8) + (scriptData[state.codeStart + state.codeOffset + 5] + 256 & 255);
                                    state.color = color;
                                    state.codeOffset += 6;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 44) {
                                    // -6145 clears bits 2048 and 4096 together, so at most one is
                                    // set afterwards: operand 1 picks 2048, 2 picks 4096, and
                                    // anything else leaves both clear.
                                    state.flags &= -6145;
                                    if (scriptData[state.codeStart + state.codeOffset + 2] == 1) {
                                        state.flags |= 2048;
                                    } else if (scriptData[state.codeStart + state.codeOffset + 2] == 2) {
                                        state.flags |= 4096;
                                    } else {
                                        state.flags &= -2049;
                                    }

                                    state.effectParam = scriptData[state.codeStart + state.codeOffset + 3];
                                    state.codeOffset += 4;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 42) {
                                    if (scriptData[state.codeStart + state.codeOffset + 2] == 0) {
                                        state.flags &= -257;
                                    } else {
                                        state.flags |= 256;
                                    }

                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 43) {
                                    state.flags |= 512;
                                    state.priority = scriptData[state.codeStart + state.codeOffset + 2];
                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 29) {
                                    state.depth = scriptData[state.codeStart + state.codeOffset + 2];
                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 47) {
                                    // Without an actor, this and the other actor commands still
                                    // skip their operands, which keeps codeOffset aligned.
                                    if (actor != null) {
                                        if (scriptData[state.codeStart + state.codeOffset + 2] == 0) {
                                            actor.attributes &= -513;
                                        } else {
                                            actor.attributes |= 512;
                                        }
                                    }

                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 48) {
                                    // The sense is inverted here: operand 0 sets bit 1 << 28
                                    // (268435456), and any other value clears it.
                                    if (scriptData[state.codeStart + state.codeOffset + 2] == 0) {
                                        state.flags |= 268435456;
                                    } else {
                                        state.flags &= -268435457;
                                    }

                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] == 50) {
                                    if (actor != null) {
                                        // Bit 1 << 28 of statusFlags marks the actor's scale as
                                        // already saved, so a run of opcode 50s keeps the first
                                        // original value in savedScale.
                                        if ((actor.statusFlags & 268435456) == 0) {
                                            actor.savedScale = actor.scale;
                                            actor.statusFlags |= 268435456;
                                        }

                                        // Each opcode 50 adds 1.5 times its signed byte, so
                                        // operands 10 then 4 grow the scale by 15 and then 6.
                                        actor.scale += scriptData[state.codeStart + state.codeOffset + 2] * 150 / 100;
                                    }

                                    state.codeOffset += 3;
                                } else if (scriptData[state.codeStart + state.codeOffset] != 51) {
                                    if (scriptData[state.codeStart + state.codeOffset] == 9) {
                                        if (actor != null) {
                                            // Box operands are signed bytes scaled by 1.5, so -20
                                            // becomes -30 and 85 becomes 127. The box and bit 4
                                            // last only until the next step with an actor clears
                                            // them.
                                            actor.boxLeft = (short) (scriptData[state.codeStart + state.codeOffset + 2] * 150 / 100);
                                            actor.boxTop = (short) (scriptData[state.codeStart + state.codeOffset + 3] * 150 / 100);
                                            actor.boxRight = (short) (scriptData[state.codeStart + state.codeOffset + 4] * 150 / 100);
                                            actor.boxBottom = (short) (scriptData[state.codeStart + state.codeOffset + 5] * 150 / 100);
                                            state.flags |= 4;
                                        }

                                        state.codeOffset += 6;
                                    } else if (scriptData[state.codeStart + state.codeOffset] == 8) {
                                        if (actor != null) {
                                            actor.hitLeft = (short) (scriptData[state.codeStart + state.codeOffset + 2] * 150 / 100);
                                            actor.hitTop = (short) (scriptData[state.codeStart + state.codeOffset + 3] * 150 / 100);
                                            actor.hitRight = (short) (scriptData[state.codeStart + state.codeOffset + 4] * 150 / 100);
                                            actor.hitBottom = (short) (scriptData[state.codeStart + state.codeOffset + 5] * 150 / 100);
                                            state.flags |= 2;
                                            // An all-zero hit box sets collisionFlags bit 128 and
                                            // any nonzero side clears it, so that bit follows the
                                            // last opcode 8 run with an actor.
                                            if (actor.hitLeft == 0 && actor.hitTop == 0 && actor.hitRight == 0 && actor.hitBottom == 0) {
                                                actor.collisionFlags |= 128;
                                            } else {
                                                actor.collisionFlags &= -129;
                                            }
                                        }

                                        state.codeOffset += 6;
                                    } else if (scriptData[state.codeStart + state.codeOffset] == 10) {
                                        if (actor != null) {
                                            actor.bodyLeft = (short) (scriptData[state.codeStart + state.codeOffset + 2] * 150 / 100);
                                            actor.rangeTop = (short) (scriptData[state.codeStart + state.codeOffset + 3] * 150 / 100);
                                            actor.bodyRight = (short) (scriptData[state.codeStart + state.codeOffset + 4] * 150 / 100);
                                            actor.bodyBottom = (short) (scriptData[state.codeStart + state.codeOffset + 5] * 150 / 100);
                                            state.flags |= 8;
                                        }

                                        state.codeOffset += 6;
                                    }
                                } else {
                                    // Opcode 51 restores the scale saved by the first opcode 50
                                    // and clears the mark, so the next opcode 50 saves afresh. Run
                                    // with no earlier 50, it copies whatever savedScale holds.
                                    if (actor != null) {
                                        actor.scale = actor.savedScale;

                                        actor.statusFlags &= -268435457;
                                    }

                                    state.codeOffset += 2;
                                }
                            }
                        }
                    }
                }

                return true;
            }
        } catch (Exception ex) {
            // Any exception, such as an index past the end of scriptData, is caught and reported
            // as true, the same result as a normal step.
            return true;
        }
    }

    /**
     * Zeroes every script-driven field and drops the child reference without resetting the child
     * itself. execute calls this on an animation or frame change, then restores animId and frame,
     * so the cleared codeStart forces a fresh code lookup.
     */
    public static void reset(ActorState state) {
        state.animId = 0;
        state.frame = 0;
        state.mode = 0;
        state.flags = 0;
        state.imageId = 0;
        state.layer = 0;
        state.offsetX = 0;
        state.offsetY = 0;
        state.width = 0;
        state.height = 0;
        state.childX = 0;
        state.childY = 0;
        state.waitReload = 0;
        state.waitTicks = 0;
        state.tintR = 0;
        state.tintG = 0;
        state.effectParam = 0;
        state.priority = 0;
        state.color = 0;
        state.angle = 0.0f;
        state.scaleY = 0.0f;
        state.scaleX = 0.0f;
        state.animId = 0;
        state.savedFrame = 0;
        state.savedCel = 0;
        state.codeStart = 0;
        state.codeOffset = 0;
        state.soundId = 0;
        state.child = null;
    }

}
