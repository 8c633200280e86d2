/*
 * Holds the open nodes of a parallel branch-and-bound search under one ReentrantLock and inserts
 * each node into two priority queues. One queue orders by parentBound then estimate, the other by
 * estimate then parentBound, and in both ties go to the deeper node, then to the lower id.
 * popOrWait draws from the estimate queue while no incumbent exists, always when justTakeFeasible
 * is set, and otherwise on every fifth pop. A node taken from one queue is flagged removed and
 * purged lazily from the other. popOrWait counts each returned node as an active worker,
 * markWorkerFinished releases it, and waiters return null once no nodes and no active workers
 * remain.
 */
package org.ixmerex.pl.milp2;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pool dei nodi aperti per il branch-and-bound con doppio indice di priorità:
 * bound LP del padre (best-bound) e valore stimato (best-estimate, per trovare
 * rapidamente soluzioni ammissibili).
 *
 * <p>Concorrenza: lock singolo + Condition. Ogni nodo è presente in entrambe le code;
 * quando viene estratto da una è marcato {@code removed} e rimosso pigramente dall'altra.
 */
public final class NodeQueue {

    /**
     * Live-node count at which isMemorySavingMode reports true.
     */
    public static final int MEMORY_DFS_THRESHOLD = 150_000;

    /** Heap usato oltre il quale la memoria è considerata sotto pressione: il 55% del
     *  massimo della JVM. */
    private static final long HEAP_PRESSURE_BYTES =
            (long) (Runtime.getRuntime().maxMemory() * 0.55);

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled on push, on stop, and when the pool is empty with no active workers.
     */
    private final Condition nodeAvailable = lock.newCondition();

    // Doppio indice: ordinamento per parentBound e ordinamento per estimate.
    private final PriorityQueue<SearchNode> bestBoundQueue;
    private final PriorityQueue<SearchNode> bestEstimateQueue;

    // Contatore dei nodi vivi (aggiornato sotto lock) e sua copia leggibile senza lock.
    private int liveNodes;
    /**
     * liveNodes drops when a node is first extracted, including nodes discarded by the cutoff. The
     * volatile copy is written under the lock and read without it.
     */
    private volatile int approxLiveNodes;

    // Pressione di heap, campionata ogni 1024 push e ogni 1024 pop.
    private volatile boolean heapPressure;
    /**
     * Counts pushes only; pops use popCounter for the same sampling.
     */
    private long memCheckCounter;

    /**
     * Raised by popOrWait for each returned node and by markWorkerActive; lowered only by
     * markWorkerFinished, and never below 0.
     */
    private int activeWorkers;

    // Numero di nodi estratti; determina anche l'alternanza tra le due code.
    private long popCounter;

    private volatile boolean stopRequested;
    private volatile boolean hasIncumbent;

    // Cutoff condiviso: i nodi con parentBound >= globalCutoff vengono scartati.
    private volatile double globalCutoff = Double.POSITIVE_INFINITY;
    private final boolean justTakeFeasible;
    public NodeQueue(boolean justTakeFeasible) {
        this.justTakeFeasible = justTakeFeasible;
        this.bestBoundQueue = new PriorityQueue<>(new Comparator<SearchNode>() {
            @Override
            public int compare(SearchNode a, SearchNode b) {
                int c = Double.compare(a.parentBound, b.parentBound);
                if (c != 0) {
                    return c;
                }
                c = Double.compare(a.estimate, b.estimate);
                if (c != 0) {
                    return c;
                }
                c = Integer.compare(b.depth, a.depth);
                if (c != 0) {
                    return c;
                }
                // The id comparison gives a total order, so equal bounds, estimates and depths
                // still extract in a fixed order.
                return Long.compare(a.id, b.id);
            }
        });
        this.bestEstimateQueue = new PriorityQueue<>(new Comparator<SearchNode>() {
            @Override
            public int compare(SearchNode a, SearchNode b) {
                int c = Double.compare(a.estimate, b.estimate);
                if (c != 0) {
                    return c;
                }
                c = Double.compare(a.parentBound, b.parentBound);
                if (c != 0) {
                    return c;
                }
                c = Integer.compare(b.depth, a.depth);
                if (c != 0) {
                    return c;
                }
                return Long.compare(a.id, b.id);
            }
        });
    }

    /** Accoda un nodo se il suo bound non è già oltre il cutoff e non è stato richiesto lo stop. */
    public void push(SearchNode node) {
        // The unlocked check reads the volatile cutoff to skip taking the lock. It is repeated
        // under the lock because the cutoff or the stop flag may change in between, and a node
        // within 1e-9 of the cutoff is dropped.
        if (node.parentBound >= globalCutoff - 1e-9) {
            return;
        }
        lock.lock();
        try {
            if (stopRequested || node.parentBound >= globalCutoff - 1e-9) {
                return;
            }
            bestBoundQueue.add(node);
            bestEstimateQueue.add(node);
            liveNodes++;
            approxLiveNodes = liveNodes;
            // Campiona la pressione di heap ogni 1024 push.
            if ((++memCheckCounter & 1023L) == 0L) refreshHeapPressure();
            // One node was added, so waking a single waiter is enough.
            nodeAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Registra un incumbent e abbassa il cutoff globale se migliora. */
    public void updateCutoff(double newCutoff) {
        lock.lock();
        try {
            // Set even when the cutoff does not improve, which moves pop selection off the
            // estimate-only policy.
            hasIncumbent = true;
            // The cutoff only decreases; nodes already queued are not scanned here and are
            // discarded when they are popped.
            if (newCutoff < globalCutoff) {
                globalCutoff = newCutoff;
            }
        } finally {
            lock.unlock();
        }
    }

    /** Richiede lo stop e risveglia i worker in attesa. */
    public void requestStop() {
        lock.lock();
        try {
            stopRequested = true;
            nodeAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Richiede lo stop, svuota il pool e risveglia i worker in attesa. */
    public void clearOnAbort() {
        lock.lock();
        try {
            stopRequested = true;
            bestBoundQueue.clear();
            bestEstimateQueue.clear();
            liveNodes = 0;
            approxLiveNodes = 0;
            nodeAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getLiveNodes() {
        return approxLiveNodes;
    }

    /** True se la memoria è sotto pressione. */
    public boolean shouldDropBasis() {
        return heapPressure;
    }

    /** True se i nodi vivi raggiungono {@link #MEMORY_DFS_THRESHOLD} o la memoria è sotto pressione. */
    public boolean isMemorySavingMode() {
        return approxLiveNodes >= MEMORY_DFS_THRESHOLD || heapPressure;
    }

    private void refreshHeapPressure() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        heapPressure = used > HEAP_PRESSURE_BYTES;
    }

    public void markWorkerActive() {
        lock.lock();
        try {
            activeWorkers++;
        } finally {
            lock.unlock();
        }
    }

    public void markWorkerFinished() {
        lock.lock();
        try {
            if (activeWorkers > 0) {
                activeWorkers--;
            }
            // Waiters are woken so they can see that the search is exhausted and return null.
            if (liveNodes == 0 && activeWorkers == 0) {
                nodeAvailable.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /** Prende il prossimo nodo attendendo se necessario; null se il pool è esaurito
     *  senza worker attivi, se è stato richiesto lo stop o se il thread è interrotto. */
    public SearchNode popOrWait() {
        lock.lock();
        try {
            // The loop re-tests stop and the queues after every wakeup, which also covers spurious
            // wakeups.
            while (!stopRequested) {
                SearchNode node = pollValidNodeLocked();
                if (node != null) {
                    // Counting the caller as active keeps other waiters blocked while this node
                    // may still produce children.
                    activeWorkers++;
                    return node;
                }
                if (activeWorkers == 0) {
                    // Passes the termination on to the other waiters before returning.
                    nodeAvailable.signalAll();
                    return null;
                }
                try {
                    nodeAvailable.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
 * Estrae il primo nodo ancora valido. Usa la coda per stima finché non c'è un
 * incumbent, se è richiesta solo una soluzione ammissibile, oppure un pop ogni 5;
 * altrimenti usa la coda per bound. I nodi oltre il cutoff vengono scartati.
 */
private SearchNode pollValidNodeLocked() {
    // popCounter counts only returned nodes, so with an incumbent one returned node in five comes
    // from the estimate queue.
    boolean useEstimate = !hasIncumbent || justTakeFeasible || (popCounter % 5 == 0);
    PriorityQueue<SearchNode> primary   = useEstimate ? bestEstimateQueue : bestBoundQueue;
    PriorityQueue<SearchNode> secondary = useEstimate ? bestBoundQueue    : bestEstimateQueue;
    while (!primary.isEmpty()) {
        SearchNode node = primary.poll();
        if (node.removed) continue;              // già estratto dall'altra coda
        node.removed = true;
        // liveNodes is lowered before the cutoff test, so discarded nodes leave the count too.
        liveNodes--;
        approxLiveNodes = liveNodes;
        if (node.parentBound >= globalCutoff - 1e-9) continue;  // scartato dal cutoff
        popCounter++;
        if ((popCounter & 1023) == 0) refreshHeapPressure();
        // Rimuove dalla testa della coda secondaria i nodi già estratti.
        while (!secondary.isEmpty() && secondary.peek().removed) secondary.poll();
        // Pulizia completa quando i nodi rimossi superano di molto quelli vivi.
        int sweepThreshold = 2 * Math.max(1024, liveNodes);
        if (secondary.size() > sweepThreshold) secondary.removeIf(n -> n.removed);
        if (primary.size()   > sweepThreshold) primary.removeIf(n -> n.removed);
        return node;
    }
    // Nessun nodo valido: svuota entrambe le code.
    bestBoundQueue.clear();
    bestEstimateQueue.clear();
    liveNodes = 0;
    approxLiveNodes = 0;
    return null;
}

    /** Restituisce il miglior parentBound tra i nodi aperti (infinito se nessuno),
     *  eliminando dalla testa i nodi già estratti. */
    public double peekBestOpenBound() {
        lock.lock();
        try {
            while (!bestBoundQueue.isEmpty()) {
                SearchNode top = bestBoundQueue.peek();
                if (!top.removed) {
                    return top.parentBound;
                }
                // Stale heads are removed permanently, which also shrinks the queue for later
                // pops.
                bestBoundQueue.poll();
            }
            return Double.POSITIVE_INFINITY;
        } finally {
            lock.unlock();
        }
    }
}
