# Plain stand-in for the discovery server's command-line API client (sdk/bin/api.sh runs it): sends MQL
# queries to the server stand-in's REST API as the given user and deletes the objects they select.
#
# Usage: api.sh -u <user> -p <password> find [--count] "<MQL query>"
#        api.sh -u <user> -p <password> delete --mql "<MQL query>"
# find prints the results document of the query (with --count only the number of objects); delete
# --mql deletes every object the query selects and prints what it deleted.
import getopt
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, '/opt/ibm/taddm/dist/lib/standin')
import standin

USAGE = ('Usage: api.sh -u <user> -p <password> find [--count] "<MQL query>"\n'
         '       api.sh -u <user> -p <password> delete --mql "<MQL query>"')


def usage():
    print(USAGE, file=sys.stderr)
    return 2


def main(argv):
    try:
        opts, rest = getopt.getopt(argv, 'u:p:')
    except getopt.GetoptError as e:
        print(e, file=sys.stderr)
        return usage()
    opts = dict(opts)
    if '-u' not in opts or '-p' not in opts or not rest:
        return usage()
    command, args = rest[0], rest[1:]
    count = False
    if command == 'find' and args[:1] == ['--count']:
        count, args = True, args[1:]
    elif command == 'delete' and args[:1] == ['--mql']:
        args = args[1:]
    elif command != 'find':
        return usage()
    if len(args) != 1:
        return usage()
    server = standin.Server(opts['-u'], opts['-p'])
    try:
        results = server.query(args[0])
        found = standin.objects(results)
        if command == 'find':
            print(len(found) if count else results.rstrip('\n'))
            return 0
        deleted = 0
        for guid, cls, modified, e in found:
            try:
                server.delete(guid)
            except standin.Refused as r:
                if r.code != 404:
                    raise
                # it belonged to an object deleted before it, and went with it
                print('Already deleted: %s %s' % (cls, guid))
                continue
            deleted += 1
            print('Deleted: %s %s' % (cls, guid))
        print('%d objects deleted' % deleted)
        return 0
    except standin.Refused as r:
        print('api.sh: %s' % r, file=sys.stderr)
        return 1


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
