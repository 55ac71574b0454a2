/*
 * Reacts to a new Mojang cape id by asking OutfitLibrary for the live sync target and ending early
 * when there is none. A non-blank target whose stored cape id differs gets a one-key JSON patch;
 * an equal id ends the run with no call. A blank target is passed to adoptLive instead, and a
 * failure from that is logged at debug level rather than thrown. Before each suspending call,
 * label is set so that invokeSuspend resumes in the matching case.
 */
package org.melmevik.polyplus.client.cosmetics.outfits;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.SpillingKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import kotlinx.serialization.json.JsonElementBuildersKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

/**
 * Coroutine run when the Mojang cape changes: a non-blank live outfit gets the new cape id patched in,
 * a blank one adopts the current look.
 */
final class OutfitLibraryOnMojangCapeChanged1 extends SuspendLambda
        implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Carries the outfit across the adoptLive suspension so case 2 can log its id; it is nulled
     * before the patch, since case 3 never reads it.
     */
    Object spilledOutfit;
    /**
     * Resume point: 0 is the start, 1 follows liveSyncTarget, 2 follows adoptLive and 3 follows
     * patch; any other value throws.
     */
    int label;
    final String capeId;

    OutfitLibraryOnMojangCapeChanged1(String capeId,
            Continuation<? super OutfitLibraryOnMojangCapeChanged1> completion) {
        super(2, (Continuation) completion);
        this.capeId = capeId;
    }

    public final Object invokeSuspend(Object result) {
        // Marker a suspending call returns when it has not finished yet; it is handed straight
        // back so this coroutine is resumed later with the real result.
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        OutfitInfo outfit;
        Object adoptResult;
        adopt: {
            Object target;
            switch (label) {
                case 0:
                    {
                        ResultKt.throwOnFailure(result);
                        OutfitLibrary library = OutfitLibrary.INSTANCE;
                        Continuation continuation = (Continuation) this;
                        // Set before the call so that, if it suspends, the resumed run enters case
                        // 1 with the target as its result.
                        label = 1;
                        target = library.liveSyncTarget(continuation);
                        if (target == suspended) {
                            return suspended;
                        }
                        break;
                    }
                case 1:
                    ResultKt.throwOnFailure(result);
                    target = result;
                    break;
                case 2:
                    outfit = (OutfitInfo) spilledOutfit;
                    ResultKt.throwOnFailure(result);
                    // The adopt outcome is kept as a Result value, so a failure reaches the debug
                    // log below instead of being thrown here.
                    adoptResult = ((Result) result).unbox_impl();
                    break adopt;
                case 3:
                    ResultKt.throwOnFailure(result);
                    ((Result) result).unbox_impl();
                    return Unit.INSTANCE;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            OutfitInfo info = (OutfitInfo) target;
            if (info == null) {
                return Unit.INSTANCE;
            }
            outfit = info;
            if (!outfit.getBlank()) {
                // Intrinsics.areEqual accepts nulls, so two null cape ids also count as equal and
                // skip the patch.
                if (Intrinsics.areEqual(outfit.getMojangCapeId(), capeId)) {
                    return Unit.INSTANCE;
                }
                OutfitLibrary library = OutfitLibrary.INSTANCE;
                int id = outfit.getId();
                JsonObjectBuilder builder = new JsonObjectBuilder();
                // The body sent is a single-key object such as {"mojang_cape_id": capeId}.
                JsonElementBuildersKt.put(builder, "mojang_cape_id", capeId);
                JsonObject patch = builder.build();
                Continuation continuation = (Continuation) this;
                spilledOutfit = SpillingKt.nullOutSpilledVariable(outfit);
                label = 3;
                if (OutfitLibrary._access$patch_0E7RQCE(library, id, patch, continuation) == suspended) {
                    return suspended;
                }
                return Unit.INSTANCE;
            }
            OutfitLibrary library = OutfitLibrary.INSTANCE;
            Continuation continuation = (Continuation) this;
            spilledOutfit = outfit;
            label = 2;
            // Default mask 2 leaves adoptLive's second parameter at its default value.
            adoptResult = OutfitLibrary.adoptLive_0E7RQCE$default(library, outfit, null, continuation, 2, null);
            if (adoptResult == suspended) {
                return suspended;
            }
        }
        // Only a failed Result gives a non-null throwable; on success nothing is logged.
        Throwable error = Result.exceptionOrNull_impl(adoptResult);
        if (error != null) {
            OutfitLibrary.LOGGER.debug("Could not adopt the current look into outfit {}: {}",
                    Boxing.boxInt(outfit.getId()), error.getMessage());
        }
        return Unit.INSTANCE;
    }

    /**
     * Each start builds a new instance carrying the same capeId, so label begins at 0.
     */
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation) new OutfitLibraryOnMojangCapeChanged1(capeId,
                (Continuation<? super OutfitLibraryOnMojangCapeChanged1>) completion);
    }

    @Override
    public final Object invoke(CoroutineScope p1, Continuation<? super Unit> p2) {
        // Runs the new instance from case 0, passing Unit as the initial result.
        return ((OutfitLibraryOnMojangCapeChanged1) (Object) create(p1, p2)).invokeSuspend(Unit.INSTANCE);
    }
}
