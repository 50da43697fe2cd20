/*
 * Binder interface through which a client controls and queries a server service, whether in the
 * same process or another one. Callers get an instance from Stub.asInterface: a local
 * implementation is returned as is, and any other binder is wrapped in Proxy, which writes the
 * interface token, sends a numbered transaction and reads the reply. Stub.onTransact checks the
 * token, calls the matching method and writes the result, so both sides must keep one code per
 * method: 1 start, 2 stop, 3 getConnectionCount, 4 getPort, 5 getServerState, 6 isRunning, 7
 * getServerAddress, 8 reset, 9 getStatusMessage, 10 restart.
 */
package com.renvetro.kdi02.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKdiService extends IInterface {
    /**
     * Only start, restart and getConnectionCount declare RemoteException. The proxy versions of
     * the other methods rethrow failures unchecked through sneakyThrow.
     */
    void start() throws RemoteException;

    void stop();

    void restart() throws RemoteException;

    /**
     * Sent across as a raw int whose meaning is set by the implementing service.
     */
    int getServerState();

    int getPort();

    boolean isRunning();

    String getServerAddress();

    String getStatusMessage();

    int getConnectionCount() throws RemoteException;

    void reset();

    /**
     * Service implementations extend Stub and supply the interface methods, and the Binder base
     * class delivers incoming calls to onTransact.
     */
    public abstract static class Stub extends Binder implements IKdiService {
        private static class Proxy implements IKdiService {
            /**
             * Public and static, so a single registered fallback is shared by every proxy, and it
             * is consulted only when transact returns false.
             */
            public static IKdiService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public int getConnectionCount() throws RemoteException {
                // Parcels come from a shared pool and must be recycled exactly once, which the
                // finally block does even when the fallback returns early.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets enforceInterface in onTransact reject a parcel meant for a
                    // different interface.
                    _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                    // Flags of 0 make this a blocking two-way call. A false result from transact
                    // means the code was not handled: if a fallback is registered the call goes to
                    // it, and otherwise the reply is read as usual.
                    if (!remote.transact(3, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getConnectionCount();
                    }
                    // readException rethrows any exception the service side recorded, so it must
                    // run before the result is read.
                    _reply.readException();
                    // Reads the int that case 3 of onTransact writes after writeNoException.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getServerAddress() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                        // Same decision as in the other methods, written the other way round: the
                        // reply is read when the remote side handled the code or when no fallback
                        // exists.
                        if (remote.transact(7, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                            _reply.readException();
                            // Reads the string written by case 7, which is null if the service
                            // returned null.
                            return _reply.readString();
                        }
                        return Stub.getDefaultImpl().getServerAddress();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    // sneakyThrow never returns, and the throw keyword only marks this path as
                    // ending. A checked RemoteException from transact therefore reaches the caller
                    // unchanged, even though this method does not declare it.
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                    if (!remote.transact(1, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().start();
                        return;
                    }
                    // There is no result to read, but readException still passes on a failure
                    // raised by start on the service side.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                        if (!remote.transact(2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().stop();
                            return;
                        }
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void restart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                    // Restart uses code 10, not the number after stop, so it must match case 10 in
                    // onTransact rather than follow the order in which the methods are declared.
                    if (!remote.transact(10, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().restart();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPort() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                        if (remote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                            _reply.readException();
                            // Reads the port written by case 4.
                            return _reply.readInt();
                        }
                        return Stub.getDefaultImpl().getPort();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public int getServerState() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                        if (!remote.transact(5, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getServerState();
                        }
                        _reply.readException();
                        // Reads the state written by case 5.
                        return _reply.readInt();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public boolean isRunning() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                        if (!remote.transact(6, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().isRunning();
                        }
                        _reply.readException();
                        // Booleans travel as ints: case 6 writes 1 for true and 0 for false, and
                        // any nonzero value reads back as true.
                        return _reply.readInt() != 0;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void reset() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                        // Code 8 pairs with reset in onTransact, and no result follows the
                        // exception status.
                        if (!remote.transact(8, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().reset();
                            return;
                        }
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public String getStatusMessage() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.renvetro.kdi02.services.IKdiService");
                        if (!remote.transact(9, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getStatusMessage();
                        }
                        _reply.readException();
                        // Reads the string written by case 9, which may be null.
                        return _reply.readString();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows checked exceptions from methods that do not declare them
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // At each call site T is inferred as RuntimeException. Because the cast is erased,
                // the original exception object, checked or not, is thrown unchanged.
                throw (T) thrown;
            }
        }

        public Stub() {
            // Registers this object as the local implementation, so queryLocalInterface on the
            // same binder returns it and asInterface can skip the proxy.
            attachInterface(this, "com.renvetro.kdi02.services.IKdiService");
        }

        /**
         * A null binder gives null. A binder in this process yields the Stub itself, so calls
         * become direct method calls with no parceling, and any other binder gets a new Proxy on
         * each call.
         */
        public static IKdiService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.renvetro.kdi02.services.IKdiService");
            if (iin != null && iin instanceof IKdiService) {
                return (IKdiService) iin;
            }
            return new Proxy(obj);
        }

        public static IKdiService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * For remote calls this runs on a binder thread in the service process. Each case must
         * write its results in the order the matching proxy method reads them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws a SecurityException if the caller's token differs,
                    // so a mismatched client fails before start runs.
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    start();
                    // writeNoException must come before any result, so that the proxy's
                    // readException finds the status first.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    stop();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    int connectionCount = getConnectionCount();
                    reply.writeNoException();
                    reply.writeInt(connectionCount);
                    return true;
                case 4:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    int port = getPort();
                    reply.writeNoException();
                    reply.writeInt(port);
                    return true;
                case 5:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    int serverState = getServerState();
                    reply.writeNoException();
                    reply.writeInt(serverState);
                    return true;
                case 6:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    boolean running = isRunning();
                    reply.writeNoException();
                    // Matches the proxy's isRunning, where any nonzero value means true.
                    reply.writeInt(running ? 1 : 0);
                    return true;
                case 7:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    String serverAddress = getServerAddress();
                    reply.writeNoException();
                    reply.writeString(serverAddress);
                    return true;
                case 8:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    reset();
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    String statusMessage = getStatusMessage();
                    reply.writeNoException();
                    reply.writeString(statusMessage);
                    return true;
                case 10:
                    data.enforceInterface("com.renvetro.kdi02.services.IKdiService");
                    restart();
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query with the same token the proxy writes.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.renvetro.kdi02.services.IKdiService");
                    return true;
                default:
                    // Codes not listed above go to the default handling in Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
